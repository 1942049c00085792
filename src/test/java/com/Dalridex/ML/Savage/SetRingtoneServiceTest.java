/*
 * Tests SetRingtoneService by calling onHandleIntent directly with the item, folder and type
 * extras, then reading the action of the last broadcast. Before each test, a media store provider
 * is registered under MediaStore.AUTHORITY. It records each inserted row, and its 1-based row
 * number becomes the id of the content URI it returns. assertSet follows the type's default URI
 * back to that row and checks the copied file and the three type flags. The cases cover an asset
 * copy, an HTTP download from a local server and a missing asset.
 */
package com.Dalridex.ML.Savage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/** The device's media store, for this test only: keeps inserted rows and answers their MIME type and file. */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Static, so it outlives a test, which is why setUp clears it. Index i holds the row with
		 * id i + 1.
		 */
		static final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values)
		{
			rows.add(values);
			// The id is the new list size, so the third insert returns the table URI with /3
			// appended.
			return ContentUris.withAppendedId(uri, rows.size());
		}
		/**
		 * Reverses insert's numbering: id 3 reads index 2. An id with no row throws
		 * IndexOutOfBoundsException.
		 */
		private static ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
		/**
		 * Anyone resolving the content URI sees the MIME type stored at insert time.
		 */
		@Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
		{
			// Serves the file recorded in the row's DATA column, read-only.
			return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
					ParcelFileDescriptor.MODE_READ_ONLY);
		}
		/**
		 * Query answers null and update and delete change nothing, so only insert, getType and
		 * openFile carry data.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		MediaProvider.rows.clear();
		// Content resolver calls for the media store authority now reach this provider instead of
		// the platform's.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	private static AudioItem item(String uri, AudioItem.TrackType type)
	{
		AudioItem item = new AudioItem();
		item.uri = uri;
		// The title built from the URI is what assertSet later expects in the row.
		item.title = "Title " + uri;
		item.type = type;
		return item;
	}

	/** Runs the service as the screens start it and returns the action of the broadcast it sent. */
	private String set(AudioItem item, String folder, int type)
	{
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.Dalridex.ML.Savage.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.Dalridex.ML.Savage.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_TYPE", type);
		// Runs on the test thread, so the service has finished and broadcast before the list is
		// read.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Broadcasts from earlier calls in the same test stay in the list, so the last one belongs
		// to this call. With none sent, this throws.
		return sent.get(sent.size() - 1).getAction();
	}

	/** The file is in the type's folder with the source's bytes, and the type's default is its media row. */
	private void assertSet(int type, String directory, String name, String title, byte[] bytes) throws Exception
	{
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
		// The default setting for the type yields a URI whose id indexes MediaProvider.rows.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		ContentValues row = MediaProvider.rows.get((int) ContentUris.parseId(uri) - 1);
		assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
		// Exactly one of the three flags must be true, the one matching the type.
		assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
	}

	private static byte[] asset(String name) throws Exception
	{
		// Relative to the working directory, so tests must run from the project root.
		return Files.readAllBytes(new File("src/main/assets/audio/" + name).toPath());
	}

	@Test
	public void assetTracksBecomeRingtoneAndAlarm() throws Exception
	{
		assertEquals("com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_SET",
				set(item("tone1.wav", AudioItem.TrackType.ASSET), "audio", RingtoneManager.TYPE_RINGTONE));
		assertEquals("com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_SET",
				set(item("tone2.wav", AudioItem.TrackType.ASSET), "audio", RingtoneManager.TYPE_ALARM));
		// Checked after both calls, which shows that setting the alarm left the ringtone's file
		// and default in place.
		assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone1.wav", "Title tone1.wav", asset("tone1.wav"));
		assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone2.wav", "Title tone2.wav", asset("tone2.wav"));
	}

	@Test
	public void remoteFileBecomesNotification() throws Exception
	{
		byte[] bytes = asset("tone3.wav");
		// Port 0 lets the system pick a free port, read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/media/tone3.wav", exchange -> {
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/tone3.wav";
			assertEquals("com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_SET",
					set(item(url, AudioItem.TrackType.REMOTE_FILE), null, RingtoneManager.TYPE_NOTIFICATION));
			// The file takes the last path segment as its name, while the title keeps the whole
			// URL.
			assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone3.wav", "Title " + url, bytes);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void missingAssetSendsError()
	{
		assertEquals("com.Dalridex.ML.Savage.SetRingtoneService.ERROR",
				set(item("missing.wav", AudioItem.TrackType.ASSET), "audio", RingtoneManager.TYPE_RINGTONE));
		// On an error the service inserts no media row.
		assertTrue(MediaProvider.rows.isEmpty());
	}
}
