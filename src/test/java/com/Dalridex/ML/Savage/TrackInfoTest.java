/*
 * Tests the background track-info tasks against stubs/server.py, started once per class on a free
 * port, and against a local HttpServer. stats() runs HttpTrackInfoTask, waits for it and then
 * idles the main looper so the listener's result lands in a three-slot array. The tag test
 * registers metadata for each data source in Robolectric's retriever shadow and checks what the
 * asset and stream tasks hand their listener, including an unreadable source.
 */
package com.Dalridex.ML.Savage;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private static Process server;
	private static String base;

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		int port;
		// Binding to port 0 and closing the socket yields a free port number to pass to the
		// server.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port)).redirectErrorStream(true).start();
		base = "http://127.0.0.1:" + port;
		// Up to 101 connection attempts at 100 ms. The last failure is rethrown so the class fails
		// instead of testing without a server.
		for (int i = 0; ; i++)
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				break;
			}
			catch (java.io.IOException e)
			{
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopStandIn()
	{
		server.destroy();
	}

	/** Runs the stats task; returns {stats, error page, error code}. */
	private static Object[] stats(String streamUri) throws Exception
	{
		final Object[] got = new Object[3];
		new HttpTrackInfoTask(new HttpTrackInfoTask.TrackInfoListener()
		{
			public void onResult(ShoutcastStats stats)
			{
				got[0] = stats;
			}

			public void onError(String page, int errorCode)
			{
				got[1] = page;
				got[2] = errorCode;
			}
		}).execute(streamUri).get(10, SECONDS);
		shadowOf(getMainLooper()).idle();
		return got;
	}

	private static void tag(DataSource source, String name)
	{
		// Metadata is keyed by the data source, so the task must open an equal source to read
		// these values.
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, name + " artist");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, name + " album");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
	}

	@Test
	public void statsTaskReadsTheStreamsRealFiguresAndFollowsItsListeners() throws Exception
	{
		ShoutcastStats before = (ShoutcastStats) stats(base + "/stream")[0];
		assertEquals(1, before.online);
		assertEquals(32, before.maxListeners);
		assertEquals(64, before.bitrate);
		assertTrue(before.getSongTitle().startsWith("tone"));

		// Reading 64 bytes makes the stream connection live on the server before the second stats
		// request.
		HttpURLConnection listener = (HttpURLConnection) new URL(base + "/stream").openConnection();
		InputStream in = listener.getInputStream();
		in.read(new byte[64]);
		ShoutcastStats during = (ShoutcastStats) stats(base + "/stream")[0];
		listener.disconnect();
		assertEquals(before.currentListeners + 1, during.currentListeners);
		// Peak must be at least the new current count.
		assertEquals(Math.max(before.peakListeners, during.currentListeners), during.peakListeners);
		assertEquals(1, during.uniqueListeners);
	}

	@Test
	public void statsTaskReportsAPageThatIsNotAStatisticsPage() throws Exception
	{
		final String[] page = new String[1];
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/7.html", exchange -> {
			// The body is read per request, so each case below can change the page between calls.
			byte[] body = page[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		try
		{
			String stream = "http://127.0.0.1:" + other.getAddress().getPort() + "/live";
			// Each case pairs a page with the error code expected for it: a page with no body
			// gives -1, and a body without the figures, or with a non-number among them, gives -3.
			Object[][] cases = { { "<html>It works!</html>", -1 }, { "<html><body>Welcome</body></html>", -3 },
					{ "<html><body>1,1,x,32,1,64,Song</body></html>", -3 } };
			for (Object[] expected : cases)
			{
				page[0] = (String) expected[0];
				Object[] got = stats(stream);
				assertEquals(expected[0], got[1]);
				assertEquals(expected[1], got[2]);
				// Every error case must also deliver the shared empty stats object, not a fresh
				// one.
				assertSame(ShoutcastStats.empty(), got[0]);
			}
		}
		finally
		{
			other.stop(0);
		}
	}

	@Test
	public void tagTasksReadTheTagsOfAnAssetAndOfAServedTrack() throws Exception
	{
		final TrackMetadata[] got = new TrackMetadata[1];
		TrackMetadataListener listener = new TrackMetadataListener()
		{
			public void onMetadata(TrackMetadata metadata)
			{
				got[0] = metadata;
			}
		};
		// The data source is built from the same descriptor, offset and length the asset task will
		// hand the retriever, so the registered tags match.
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone1.wav");
		tag(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), "Asset");
		new AssetTrackInfoTask(listener).execute(asset).get(10, SECONDS);
		shadowOf(getMainLooper()).idle();
		assertEquals("Asset artist|Asset album|2024", got[0].artist + "|" + got[0].album + "|" + got[0].year);

		String served = base + "/media/tone2.wav";
		tag(DataSource.toDataSource(served), "Served");
		new StreamTrackInfoTask(listener).execute(served).get(10, SECONDS);
		shadowOf(getMainLooper()).idle();
		assertEquals("Served artist|Served album|2024", got[0].artist + "|" + got[0].album + "|" + got[0].year);

		// A source the decoder can't read gives no tags.
		String unreadable = base + "/media/missing.wav";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
		new StreamTrackInfoTask(listener).execute(unreadable).get(10, SECONDS);
		shadowOf(getMainLooper()).idle();
		// got[0] still held the served track's tags, so null shows the listener was called again
		// with no metadata.
		assertNull(got[0]);
	}
}
