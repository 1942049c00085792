/*
 * Checks the per-screen playlist managers by calling onHandleIntent directly with action intents,
 * then reading their broadcasts, the current playlist they hold and their stored status. The
 * current playlist is static state, set and read through static methods, so each test sets it
 * before acting. A local HttpServer answers EXPAND's fetch with a fixed M3U body, and JVM proxy
 * properties route the screens' media-server requests to it. The onRequest hook lets a test act
 * while a fetch is in progress, and httpStatus lets it make the fetch fail. events() empties the
 * recorded broadcasts, so each call sees only newer ones.
 */
package com.Dalridex.ML.Savage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Prefix of every extra name the managers read and write, including STATUS.
	 */
	private static final String EXTRA = "com.Dalridex.ML.Savage.PlaylistManager.extra.";
	/**
	 * Stored under the app's files directory, as the corrupt-file test shows.
	 */
	private static final String FILE = "Audio314604_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new test instance for each test, so every test gets a fresh manager.
	 */
	private final Audio314604_PlaylistManager manager =
			Robolectric.buildService(Audio314604_PlaylistManager.class).create().get();
	private HttpServer server;
	/**
	 * Volatile because the HttpServer handler reads these on its own thread while the test thread
	 * writes them.
	 */
	private volatile int httpStatus = 200;
	private volatile Runnable onRequest = () -> {};

	@Before
	public void startMediaServer() throws Exception
	{
		// Port 0 takes any free port; the proxy settings below point at whichever one was chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/playlist.m3u", exchange -> {
			// Runs before the reply is sent, so anything it does, such as a cancel, takes effect
			// while the manager is still fetching.
			onRequest.run();
			// Two entries, one with a relative path and one absolute; the test expects the
			// relative one resolved against the source's host and both typed REMOTE_FILE.
			byte[] body = "#EXTM3U\n#EXTINF:3,Remote Tone\n/media/tone2.wav\n\n#EXTINF:2,Other Tone\nhttp://localhost:8765/media/tone3.wav\n"
					.getBytes(StandardCharsets.UTF_8);
			// The same body is sent with whatever status is set, so a 404 still carries a playlist
			// that must be rejected.
			exchange.sendResponseHeaders(httpStatus, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The screens' arrays name the media server at localhost:8765; the JVM's proxy setting
		// points them at this server's free port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// The JVM's default exemption list includes localhost; emptying it sends those requests
		// through the proxy too.
		System.setProperty("http.nonProxyHosts", "");
	}

	@After
	public void stopMediaServer()
	{
		server.stop(0);
		// Clears the properties so later tests don't send HTTP to a stopped server.
		for (String key : new String[] { "http.proxyHost", "http.proxyPort", "http.nonProxyHosts" })
			System.clearProperty(key);
	}

	private static Intent intent(String screen, String action, String file)
	{
		// Builds actions as package, screen, ".PlaylistManager.action." and the verb; the file
		// name may be null, as for CANCEL.
		return new Intent("com.Dalridex.ML.Savage." + screen + ".PlaylistManager.action." + action)
				.putExtra(EXTRA + "FILENAME", file);
	}

	/** EXPAND of Audio314604's arrays (one EXPANDABLE source), saving afterwards, as the screen asks. */
	private static Intent expand(String screen, String file)
	{
		// Passes resource ids, not the arrays, so the manager reads the screen's files, titles,
		// descriptions and types itself.
		return intent(screen, "EXPAND", file).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio314604_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio314604_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio314604_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio314604_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** The screen's template list, with no tracks yet. */
	private Playlist template()
	{
		// A list with no tracks but a set id and modes; the load test checks that these modes
		// survive the save and load.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio314604/playlist";
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return builder.build();
	}

	/** The broadcasts sent since the last call, as "ACTION STATUS". */
	private List<String> events()
	{
		List<String> events = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
		{
			String status = i.getStringExtra(EXTRA + "STATUS");
			// Keeps the text after the action's last dot, plus the STATUS extra when present, e.g.
			// "PLAYLIST_NOT_LOADED STALE".
			events.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
		shadowOf(app).clearBroadcastIntents();
		return events;
	}

	@Test
	public void expandFetchesTheSourceSavesAndLoadsBackFresh()
	{
		Audio314604_PlaylistManager.setCurrentPlaylist(template());
		// With SAVE_AFTER_EXPANDING set, one intent both expands and saves, hence the two
		// broadcasts.
		manager.onHandleIntent(expand("Audio314604", FILE));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events());
		Playlist expanded = Audio314604_PlaylistManager.getCurrentPlaylist();
		// Indices 4 and 5 hold the two fetched entries, so the expandable source itself is not
		// kept as an item.
		assertEquals(6, expanded.size());
		AudioItem fetched = expanded.getItem(4);
		assertEquals("http://localhost:8765/media/tone2.wav Remote Tone REMOTE_FILE",
				fetched.uri + " " + fetched.title + " " + fetched.type);
		assertEquals("Other Tone", expanded.getItem(5).title);
		assertEquals(PlaylistStatus.SAVED, Audio314604_PlaylistManager.getStoredStatus(manager));

		// Clearing the current list means LOAD has to build a new one from the file.
		Audio314604_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(intent("Audio314604", "LOAD", FILE));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), events());
		Playlist loaded = Audio314604_PlaylistManager.getCurrentPlaylist();
		// The loaded list matches the expanded one in content but is a different object.
		assertTrue(loaded.isSameAs(expanded) && !loaded.isSameInstance(expanded));
		assertEquals(6, loaded.size());
		assertTrue(loaded.getItem(4).isSameAs(fetched));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS + " " + Playlist.ShuffleMode.SHUFFLE + " " + app.getClass().getName(),
				loaded.repeatMode + " " + loaded.shuffleMode + " " + loaded.activityClassName);
		// The status is SAVED after an expand with saving, and FRESH after a load within the age
		// limit.
		assertEquals(PlaylistStatus.FRESH, Audio314604_PlaylistManager.getStoredStatus(manager));
		assertFalse(Audio314604_PlaylistManager.isLoadingOrExpanding(manager));
	}

	@Test
	public void loadReportsStaleMissingAndUnreadableFiles() throws Exception
	{
		Audio314604_PlaylistManager.setCurrentPlaylist(template());
		manager.onHandleIntent(intent("Audio314604", "SAVE", FILE));
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), events());
		// Waiting 5 ms makes the saved file older than the 1 ms maximum age, so that load reports
		// STALE.
		Thread.sleep(5);
		manager.onHandleIntent(intent("Audio314604", "LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		manager.onHandleIntent(intent("Audio314604", "LOAD", "missing.json"));
		// Overwrites the saved file with truncated JSON, which the last load reports as
		// ERROR_LOADING.
		try (FileWriter out = new FileWriter(new File(app.getFilesDir(), FILE)))
		{
			out.write("{\"tracks\":");
		}
		manager.onHandleIntent(intent("Audio314604", "LOAD", FILE));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
				"PLAYLIST_NOT_LOADED ERROR_LOADING"), events());
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio314604_PlaylistManager.getStoredStatus(manager));
	}

	@Test
	public void cancelEndsARunningExpandAndTheLoadQueuedBehindIt()
	{
		// Sends CANCEL through onStartCommand while the expand's fetch is in progress; the hook
		// stays set, so every later fetch is cancelled too.
		onRequest = () -> manager.onStartCommand(intent("Audio314604", "CANCEL", null), 0, 1);
		Playlist template = template();
		Audio314604_PlaylistManager.setCurrentPlaylist(template);
		manager.onHandleIntent(expand("Audio314604", FILE));
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events());
		// A cancelled expand leaves the current list as the very same template instance.
		assertTrue(Audio314604_PlaylistManager.getCurrentPlaylist().isSameInstance(template));

		manager.onHandleIntent(intent("Audio314604", "SAVE", FILE));
		manager.onHandleIntent(intent("Audio314604", "LOAD", FILE));
		// SAVE still succeeds after the cancel, but the LOAD queued behind it ends as
		// CANCELLED_LOADING.
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING"), events());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio314604_PlaylistManager.getStoredStatus(manager));
		manager.onHandleIntent(expand("Audio314604", FILE));
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events());
	}

	@Test
	public void aSourceThatCannotBeFetchedFailsTheExpand()
	{
		httpStatus = 404;
		Audio314604_PlaylistManager.setCurrentPlaylist(template());
		manager.onHandleIntent(expand("Audio314604", FILE));
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), events());
		// A failed fetch saves nothing, even though saving after the expand was requested.
		assertFalse(new File(app.getFilesDir(), FILE).exists());
	}

	@Test
	public void theOtherManagersExpandSaveAndLoad() throws Exception
	{
		// These managers share no type beyond IntentService, so their static methods are reached
		// by reflection.
		for (Class<? extends IntentService> type : Arrays.asList(Audio314572_PlaylistManager.class,
				Audio314578_PlaylistManager.class, Audio314587_PlaylistManager.class, Audio314590_PlaylistManager.class))
		{
			String screen = type.getSimpleName().replace("_PlaylistManager", "");
			IntentService service = Robolectric.buildService(type).create().get();
			Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
			Method setCurrent = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
			// The method is static, so invoke gets a null receiver.
			setCurrent.invoke(null, template());
			handle.invoke(service, expand(screen, screen + "_playlist.json"));
			// The cast makes invoke pass one null argument instead of a null argument array.
			setCurrent.invoke(null, (Object) null);
			handle.invoke(service, intent(screen, "LOAD", screen + "_playlist.json"));
			assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), events());
			Playlist loaded = (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
			assertEquals(screen, 6 + " " + Playlist.RepeatMode.ALL_TRACKS, loaded.size() + " " + loaded.repeatMode);
			// Every declared method that returns PlaylistStatus is called statically with the
			// service and must report FRESH.
			for (Method m : type.getDeclaredMethods())
				if (m.getReturnType() == PlaylistStatus.class)
					assertEquals(screen, PlaylistStatus.FRESH, m.invoke(null, service));
		}
	}
}
