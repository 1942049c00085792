/*
 * Drives AudioCacheService and its helper IntentServices (loader, saver, downloader) under
 * Robolectric against a local HTTP server. Each test binds the service and starts whichever helper
 * the service asked Android to start. It waits for that helper to stop itself, then checks
 * statuses, files on disk and broadcasts. The cases cover downloading, cache hits, deletion,
 * cancelling, a rejected HTML answer, and saving and reloading the item list under different file
 * names.
 */
package com.Dalridex.ML.Savage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.Dalridex.ML.Savage.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every action, extra and broadcast name the cache uses.
	 */
	private static final String P = "com.Dalridex.ML.Savage.";
	private static final byte[] AUDIO = new byte[20000];

	static
	{
		// A fixed seed gives the same 20,000 bytes on every run, so the downloaded file can be
		// compared byte for byte.
		new Random(1).nextBytes(AUDIO);
	}

	private Application app;
	private HttpServer server;
	private String base;
	private String tmpDir;
	private ServiceController<AudioCacheService> cache;

	@Before
	public void setUp() throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		// Android points java.io.tmpdir at the app's cache folder when the app starts.
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// Port 0 lets the system pick a free port, and base is built from the port it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.wav", exchange -> {
			// The downloader must ask for audio.
			boolean audio = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// Any other Accept header gets 406, so the download test fails unless the downloader
			// asks for audio.
			exchange.sendResponseHeaders(audio ? 200 : 406, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// Length 0 sends a chunked body with no Content-Length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html>Not found</html>".getBytes());
			exchange.close();
		});
		server.createContext("/slow.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				// 1000 writes of 1000 bytes with 10 ms pauses keep the transfer going for about
				// ten seconds, long enough to cancel it midway.
				for (int i = 0; i < 1000; i++)
				{
					out.write(AUDIO, 0, 1000);
					out.flush();
					Thread.sleep(10);
				}
			}
			catch (IOException | InterruptedException e)
			{
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		// Restores the property, so the cache folder set in setUp doesn't carry over into other
		// tests.
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	private static Intent action(String name)
	{
		return new Intent(P + "AudioCache.action." + name);
	}

	/** Starts and binds the cache service, as a screen does. */
	private AudioCacheService bind()
	{
		// Start id 1; later commands to the same controller use 2, 3 and 4, so each is a new
		// start.
		cache = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1);
		// onBind returns a ServiceBinder, and its weak reference yields the service object itself.
		return (AudioCacheService) ((ServiceBinder) cache.get().onBind(cache.getIntent())).serviceReference.get();
	}

	/** Binds and opens a cache file, as a screen does once connected. */
	private AudioCacheService open(String file) throws InterruptedException
	{
		AudioCacheService service = bind();
		service.requestFile(file);
		// requestFile makes the service start an AudioCacheLoader, which has to finish before the
		// items are in place.
		finish(runNext(AudioCacheLoader.class));
		return service;
	}

	/** Starts the service that the code under test asked Android to start next. */
	private <T extends Service> ServiceController<T> runNext(Class<T> type)
	{
		Intent intent = shadowOf(app).getNextStartedService();
		// Fails unless the next service started is exactly the expected helper.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	private void await(BooleanSupplier done) throws InterruptedException
	{
		// Up to 1000 rounds of 10 ms, about ten seconds. Each round runs pending main-thread work,
		// so the service's callbacks land while the helper's thread works.
		for (int i = 0; !done.getAsBoolean(); i++)
		{
			assertTrue("timed out", i < 1000);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Waits until a started IntentService has stopped itself, then delivers its broadcasts. */
	private void finish(ServiceController<? extends Service> service) throws InterruptedException
	{
		await(() -> shadowOf(service.get()).isStoppedBySelf());
		// Destroying the helper and idling the main looper lets its last broadcasts reach their
		// receivers.
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent broadcast(String action)
	{
		// Searches every broadcast sent during the test and returns the first one with that
		// action.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ((P + action).equals(intent.getAction()))
				return intent;
		return null;
	}

	private void assertNothingKept(AudioCacheService service)
	{
		// The cache folder must hold no file at all, partial downloads included.
		assertEquals(0, new File(service.getCachePath()).list().length);
	}

	@Test
	public void downloadServesFromCacheUntilDeleted() throws Exception
	{
		AudioCacheService service = open("test_cache.dat");
		String url = base + "/tone.wav";
		// FROM_URI names the file to fetch.
		cache.withIntent(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 2);
		finish(runNext(FileDownloader.class));

		assertEquals(CacheState.DOWNLOADED, service.getStatus(url));
		File file = new File(service.getPath(url));
		assertEquals(new File(app.getCacheDir(), "audio_cache"), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(service.getItem(url).saved);
		assertTrue(service.isReady(url));
		assertNotNull(broadcast("AudioCache.broadcast.DOWNLOADED"));

		cache.withIntent(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 3);
		// A second request for a cached URL is answered at once and starts no downloader.
		assertNotNull(broadcast("AudioCache.broadcast.ALREADY_IN_CACHE"));
		assertNull(shadowOf(app).getNextStartedService());

		cache.withIntent(action("DELETE").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 4);
		// Polled, because the DELETED broadcast may not have gone out when startCommand returns.
		await(() -> broadcast("AudioCache.broadcast.DELETED") != null);
		assertFalse(file.exists());
		assertFalse(service.getItem(url).saved);
	}

	@Test
	public void cancelDuringDownloadEndsCancelled() throws Exception
	{
		AudioCacheService service = open("test_cache.dat");
		String url = base + "/slow.wav";
		service.download(url, false, false);
		ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
		// Cancels only once the transfer has begun.
		await(() -> service.getStatus(url) == CacheState.DOWNLOADING);

		service.cancelDownload(url);
		// cancelDownload asked Android to start the downloader again; handing that intent to the
		// running controller delivers the cancel to it.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		finish(downloader);

		assertEquals(CacheState.CANCELLED, service.getStatus(url));
		assertNothingKept(service);
	}

	@Test
	public void htmlAnswerEndsErrorWithNothingKept() throws Exception
	{
		AudioCacheService service = open("test_cache.dat");
		String url = base + "/page.html";
		service.download(url, false, false);
		finish(runNext(FileDownloader.class));

		// The server answered 200 but with text/html, so the download is rejected and the error
		// message names that type.
		assertEquals(CacheState.ERROR, service.getStatus(url));
		assertNothingKept(service);
		Intent error = broadcast("AudioCache.broadcast.ERROR");
		assertEquals(url, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void saveCacheThenLoadCacheInNewServiceBringsItemsBack() throws Exception
	{
		String url = base + "/tone.wav";
		AudioCacheService first = bind();
		// Progress 42 and PAUSED must survive a save and then a load in a fresh service.
		first.setProgressAndStatus(url, 42, CacheState.PAUSED);
		cache.withIntent(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "kept.dat")).startCommand(0, 2);
		finish(runNext(AudioCacheSaver.class));
		assertNotNull(broadcast("AudioCache.broadcast.SAVED"));
		// Destroyed so that the second bind builds a new service with no items.
		cache.destroy();

		AudioCacheService second = bind();
		cache.withIntent(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "kept.dat")).startCommand(0, 2);
		finish(runNext(AudioCacheLoader.class));
		assertEquals(CacheState.PAUSED, second.getStatus(url));
		assertEquals(42, second.getItem(url).progress);
	}

	@Test
	public void requestFileSavesCurrentFileThenLoadsRequestedOne() throws Exception
	{
		String url = base + "/tone.wav";
		AudioCacheService service = open("a.dat");
		service.setStatus(url, CacheState.STOPPED);

		service.requestFile("b.dat");
		// Switching files saves a.dat first and then loads b.dat, in that order.
		finish(runNext(AudioCacheSaver.class));
		finish(runNext(AudioCacheLoader.class));
		// b.dat holds nothing, so the item set while on a.dat is gone.
		assertFalse(service.hasItem(url));

		service.requestFile("a.dat");
		finish(runNext(AudioCacheSaver.class));
		finish(runNext(AudioCacheLoader.class));
		// Back on a.dat, the STOPPED item saved before the switch returns.
		assertEquals(CacheState.STOPPED, service.getStatus(url));
	}
}
