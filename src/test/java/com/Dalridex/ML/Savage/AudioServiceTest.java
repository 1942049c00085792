/*
 * Drives AudioService through Robolectric by handing it command intents and audio-focus changes,
 * then checks the broadcasts it sends, its state queries and the playlist's current index. setUp
 * gives ShadowMediaPlayer a duration for every track source before the playlist is built, binds
 * the cache service so the player's bind reaches it, and idles the main looper so queued work
 * runs. Tests move simulated time forward with idle, so preparation, track ends and scheduled
 * errors happen at known offsets. broadcasts() empties the recorded intents, so each call returns
 * only what was sent since the one before.
 */
package com.Dalridex.ML.Savage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefix shared by the service's action, extra and broadcast names; broadcasts() strips P +
	 * "broadcast." to leave names such as STATE_CHANGED.
	 */
	private static final String P = "com.Dalridex.ML.Savage.";
	private static final String REMOTE = "http://127.0.0.1:8765/media/tone3.wav";
	/**
	 * Track lengths in milliseconds, by playlist index; idling for DURATIONS[i] reaches the end of
	 * track i, e.g. idle(1000) ends the first tone.
	 */
	private static final int[] DURATIONS = { 1000, 2000, 3000 };

	private final Application app = RuntimeEnvironment.getApplication();
	private Playlist playlist;
	private AudioService service;
	/**
	 * Kept so a test can record a downloaded path with setPath.
	 */
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception
	{
		// The MediaPlayer stand-in is told each track's duration; it knows an asset by its offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Only the two ASSET tracks are opened here; the remote third track is registered by its
		// URI string below.
		for (int i = 0; i < 2; i++)
		{
			AssetFileDescriptor asset = app.getAssets().openFd("audio/tone" + (i + 1) + ".wav");
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(),
					asset.getStartOffset(), asset.getLength()), new MediaInfo(DURATIONS[i], 0));
			// Closing the descriptor leaves the registration usable, because the transform keys
			// the source by its offset string, not by the open descriptor.
			asset.close();
		}
		// A preparation delay of 0 lets prepare complete on the next looper idle, which is what
		// trackStarted expects.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(DURATIONS[2], 0));
		// Types pair with files by position, so only the third entry is REMOTE_FILE.
		playlist = build(new String[] { "tone1.wav", "tone2.wav", REMOTE }, new String[] { "One", "Two", "Three" },
				new String[] { "ASSET", "ASSET", "REMOTE_FILE" });

		// The cache service that AudioService binds
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Any bindService to AudioCacheService now returns this instance's binder, so AudioService
		// talks to the same cache the tests drive.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				cache.onBind(null));
		service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);
		// Runs the callbacks queued by create and setPlaylist, such as the cache connection,
		// before any test sends a command.
		idle(0);
	}

	private static Playlist build(String[] files, String[] titles, String[] types)
	{
		// Descriptions are an array of nulls of matching length, since addTracks takes the four
		// arrays side by side.
		return new Playlist.PlaylistBuilder("test", "Test").addTracks(files, titles, new String[files.length], types)
				.build();
	}

	private void idle(int ms)
	{
		// Moves the main looper's clock forward and runs everything due; 0 runs only what is
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Sends a screen's command intent, as startService hands it to the service. */
	private void send(String action, int index)
	{
		// Calls onStartCommand directly with flags 0 and start id 1, then idles so the prepare and
		// broadcasts it queues have happened before the caller asserts.
		service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		idle(0);
	}

	/** The service's broadcasts since the last call, each with its extra. */
	private List<String> broadcasts()
	{
		List<String> sent = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			// Skips broadcasts that don't belong to the service, such as those sent by the test
			// itself.
			if (!intent.getAction().startsWith(P + "broadcast."))
				continue;
			String text = intent.getAction().substring((P + "broadcast.").length());
			// Appends whichever of these four extras are present, in this fixed order, giving
			// entries such as "STATE_CHANGED Paused" or "POSITION_CHANGED 1500".
			for (String extra : new String[] { "STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE" })
				if (intent.hasExtra(P + "extra." + extra))
					text += " " + intent.getExtras().get(P + "extra." + extra);
			sent.add(text);
		}
		// Clearing is what limits the next call to newer broadcasts.
		shadowOf(app).clearBroadcastIntents();
		return sent;
	}

	/**
	 * The sequence expected when a track with no preparation delay starts: track change,
	 * Preparing, the title, then Playing.
	 */
	private static List<String> trackStarted(String title)
	{
		return Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED " + title,
				"STATE_CHANGED Playing");
	}

	@Test
	public void aPauseWhilePreparingHoldsTheTrackUntilPlay()
	{
		// Re-registers the remote source with a 500 ms preparation delay, so the pause below
		// arrives while the track is still preparing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(DURATIONS[2], 500));
		send(service.getPlayAction(), 2);
		send(service.getPauseAction(), 0);
		// Lets the 500 ms preparation finish; the track must stay paused rather than start.
		idle(1000);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 2);
		assertTrue(service.isPlaying());
	}

	@Test
	public void playPauseResumeSeekAndStop()
	{
		// Drains the broadcasts from setUp.
		broadcasts();
		send(service.getPlayAction(), 1);
		assertEquals(trackStarted("Two"), broadcasts());
		assertEquals("Two", service.getNowPlayingText());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(2000, service.getDuration());
		assertFalse(service.isStreaming());

		send(service.getPauseAction(), 0);
		assertEquals(Arrays.asList("STATE_CHANGED Paused"), broadcasts());
		assertTrue(service.isPaused());
		// Play with the current index resumes in place: only a Playing state, no TRACK_CHANGED.
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), broadcasts());

		service.seekTo(1500);
		idle(0);
		// seekTo reports through SEEK_POSITION, which broadcasts() prints after the action name.
		assertEquals(Arrays.asList("POSITION_CHANGED 1500"), broadcasts());
		assertEquals(1500, service.getCurrentPosition());

		// A transient loss of the audio focus pauses; its return resumes
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing"), broadcasts());

		send(service.getStopAction(), 0);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), broadcasts());
		assertFalse(service.hasCurrentTrack());
		// With no current track the position reads -1 and the text falls back to the no_track
		// string.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void nextAndPreviousChangeTrack()
	{
		// Play with no track selected starts the first
		send(service.getPlayAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		// Drains the first track's start so the next comparison sees only the change to track two.
		broadcasts();
		send(service.getNextAction(), 0);
		assertEquals(trackStarted("Two"), broadcasts());
		assertEquals(1, playlist.getCurrentIndex());
		send(service.getPreviousAction(), 0);
		assertEquals(trackStarted("One"), broadcasts());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void trackEndAdvancesByRepeatMode()
	{
		send(service.getPlayAction(), 0);
		// Idling for exactly the first track's 1000 ms ends it, and playback moves on to index 1.
		idle(DURATIONS[0]);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS };
		// The expected track after track 2 ends under each mode: -1 means playback stops (OFF at
		// the last track), 2 replays it (ONE_TRACK), 0 wraps to the start (ALL_TRACKS).
		int[] next = { -1, 2, 0 };
		for (int i = 0; i < modes.length; i++)
		{
			service.setRepeatMode(modes[i]);
			// Stopping first makes every round start track 2 fresh under the new mode.
			send(service.getStopAction(), 0);
			send(service.getPlayAction(), 2);
			idle(DURATIONS[2]);
			assertEquals(modes[i].name(), next[i] == -1, service.isStopped());
			if (next[i] != -1)
				assertEquals(modes[i].name(), playlist.getItem(next[i]), service.getCurrentItem());
		}
	}

	@Test
	public void trackEndFollowsShuffleOrder()
	{
		// Sets the mode on the playlist directly, not through the service.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		send(service.getPlayAction(), 1);
		HashSet<Integer> played = new HashSet<>();
		for (int i = 0; i < 3; i++)
		{
			assertTrue(service.isPlaying());
			int index = playlist.getCurrentIndex();
			played.add(index);
			// Ends whichever track is current, so the next iteration sees the index chosen by the
			// shuffle order.
			idle(DURATIONS[index]);
		}
		// Each track once from the one chosen, then the end of the list with repeat off
		assertEquals(3, played.size());
		assertTrue(service.isStopped());
	}

	@Test
	public void downloadedTrackWithAutoplayPlaysFromCache() throws Exception
	{
		// A REMOTE_FILE track with no cached copy plays as a stream.
		send(service.getPlayAction(), 2);
		assertTrue(service.isStreaming());
		send(service.getStopAction(), 0);

		// An empty temporary file serves as the downloaded copy; the player matches it by path to
		// the media info registered next.
		File file = File.createTempFile("tone3", ".wav");
		file.deleteOnExit();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(DURATIONS[2], 0));
		// The downloader's report reaches the cache service, which tells the player to start the track
		cache.setPath(REMOTE, file.getPath());
		// The DOWNLOADED broadcast carries the source URI, the local path and AUTOPLAY; idle(0)
		// delivers it and runs the resulting start.
		app.sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(P + "extra.FROM_URI", REMOTE).putExtra(P + "extra.TO_PATH", file.getPath())
				.putExtra(P + "extra.AUTOPLAY", true));
		idle(0);
		assertTrue(service.isPlaying());
		assertEquals(2, playlist.getCurrentIndex());
		// The same track now plays from the local path, so it is no longer streaming.
		assertFalse(service.isStreaming());
	}

	@Test
	public void unplayableSourceBroadcastsError()
	{
		ShadowMediaPlayer.MediaInfo failing = new MediaInfo(1000, 0);
		// The player reports an error 100 ms into playback, with what 1 and extra 0.
		failing.scheduleErrorAtOffset(100, 1, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/stream"), failing);
		// No media info is registered for missing.wav, so opening it fails at once.
		service.setPlaylist(build(new String[] { "missing.wav", "http://127.0.0.1:8765/stream" },
				new String[] { "Missing", "Stream" }, new String[] { "ASSET", "LIVE_STREAM" }));
		broadcasts();

		send(service.getPlayAction(), 0);
		List<String> sent = broadcasts();
		// Only the last two broadcasts are compared, since the attempt to start the track precedes
		// them.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR " + app.getString(R.string.unable_to_play, "Missing")),
				sent.subList(sent.size() - 2, sent.size()));

		// A stream that fails is opened again before the error is reported, once
		send(service.getPlayAction(), 1);
		// 1000 ms covers the scheduled error at 100 ms of each attempt to open the stream.
		idle(1000);
		sent = broadcasts();
		// Every open of the stream broadcasts Preparing, so this count covers the first attempt
		// and each reopening; the list is printed if it fails.
		assertEquals(sent.toString(), 3, sent.stream().filter(s -> s.equals("STATE_CHANGED Preparing")).count());
		assertEquals(1, sent.stream().filter(s -> s.startsWith("ERROR")).count());
		assertTrue(service.isStopped());
	}
}
