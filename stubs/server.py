#!/usr/bin/env python3
# Stand-in for the outside servers the app's playlists point at (a file host, a playlist source and
# a SHOUTcast v1 radio station). Python standard library only; it listens on 127.0.0.1.
#   /media/<name>  a file from src/main/assets/audio/
#   /playlist.m3u  an M3U playlist of those files (an EXPANDABLE source)
#   /stream        a live station: the files, in turn, forever, at their real pace
#   /7.html        the station's statistics, computed from its state
# Usage: python3 stubs/server.py [port] [max listeners]   (defaults 8765 and 32)
import os
import sys
import threading
import time
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

AUDIO = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets', 'audio')
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
MAX_LISTENERS = int(sys.argv[2]) if len(sys.argv) > 2 else 32


def load_tracks():
    tracks = []
    for name in sorted(os.listdir(AUDIO)):
        if name.endswith('.wav'):
            with wave.open(os.path.join(AUDIO, name)) as w:
                rate = w.getframerate() * w.getnchannels() * w.getsampwidth()
                tracks.append((name, os.path.splitext(name)[0], w.readframes(w.getnframes()), rate, w.getparams()))
    return tracks


TRACKS = load_tracks()
BYTE_RATE = TRACKS[0][3]  # the files share one format: the station sends it unchanged
START = time.time()
lock = threading.Lock()
listeners = 0
peak = 0
addresses = set()


def station_position():
    """(track index, byte offset) the station is at now."""
    offset = int((time.time() - START) * BYTE_RATE) % sum(len(t[2]) for t in TRACKS)
    for i, track in enumerate(TRACKS):
        if offset < len(track[2]):
            return i, offset
        offset -= len(track[2])


class Handler(BaseHTTPRequestHandler):
    def send(self, body, content_type, code=200):
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split('?')[0]
        if path.startswith('/media/'):
            name = os.path.basename(path[len('/media/'):])
            file = os.path.join(AUDIO, name)
            if not name or not os.path.isfile(file):
                return self.send(b'not found', 'text/plain', 404)
            with open(file, 'rb') as f:
                self.send(f.read(), 'audio/x-wav' if name.endswith('.wav') else 'application/octet-stream')
        elif path == '/playlist.m3u':
            host = 'http://localhost:%d/media/' % self.server.server_port
            lines = ['#EXTM3U']
            for name, title, data, rate, _ in TRACKS:
                lines += ['#EXTINF:%d,%s' % (round(len(data) / rate), title), host + name]
            self.send(('\n'.join(lines) + '\n').encode(), 'audio/x-mpegurl')
        elif path == '/7.html':
            with lock:
                figures = (listeners, 1, peak, MAX_LISTENERS, len(addresses), BYTE_RATE * 8 // 1000)
            body = '<html><body>%d,%d,%d,%d,%d,%d,%s</body></html>' % (figures + (TRACKS[station_position()[0]][1],))
            self.send(body.encode(), 'text/html')
        elif path == '/stream':
            self.stream()
        else:
            self.send(b'not found', 'text/plain', 404)

    def stream(self):
        global listeners, peak
        with lock:
            if listeners >= MAX_LISTENERS:
                return self.send(b'server full', 'text/plain', 503)
            listeners += 1
            peak = max(peak, listeners)
            addresses.add(self.client_address[0])
        try:
            self.send_response(200)
            self.send_header('Content-Type', 'audio/x-wav')
            self.send_header('icy-name', 'Stand-in station')
            self.send_header('icy-br', str(BYTE_RATE * 8 // 1000))
            self.end_headers()
            # A WAV header whose data size is the largest there is: the data never ends.
            params = TRACKS[0][4]
            self.wfile.write(b'RIFF' + (0xFFFFFFFF).to_bytes(4, 'little') + b'WAVEfmt '
                             + (16).to_bytes(4, 'little') + (1).to_bytes(2, 'little')
                             + params.nchannels.to_bytes(2, 'little') + params.framerate.to_bytes(4, 'little')
                             + BYTE_RATE.to_bytes(4, 'little')
                             + (params.nchannels * params.sampwidth).to_bytes(2, 'little')
                             + (params.sampwidth * 8).to_bytes(2, 'little')
                             + b'data' + (0xFFFFFFDB).to_bytes(4, 'little'))
            chunk = BYTE_RATE // 4
            while True:
                index, offset = station_position()
                self.wfile.write(TRACKS[index][2][offset:offset + chunk])
                self.wfile.flush()
                time.sleep(0.25)
        except (ConnectionError, OSError):
            pass
        finally:
            with lock:
                listeners -= 1

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', PORT), Handler)
    server.daemon_threads = True
    print('Serving on http://127.0.0.1:%d/' % PORT, flush=True)
    server.serve_forever()
