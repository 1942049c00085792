/*
 * Handles one intent at a time on the IntentService's worker thread. onHandleIntent reads the
 * track, its asset folder and the sound type from the intent. setSound copies the bytes into
 * public storage, replaces the media-store row for that path and sets the system default. The
 * outcome goes out as a broadcast either way.
 */
package com.Dalridex.ML.Savage;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset under the playlist's folder, or a remote file) into the public
 * Ringtones, Notifications or Alarms folder, registers it with the media store as that kind of
 * sound and makes it the default for its RingtoneManager type. Broadcasts RINGTONE_SET, or ERROR
 * when any step fails.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Starts as ERROR so that a missing item, a failed insert or a caught exception all
		// broadcast the failure.
		String result = "com.Dalridex.ML.Savage.SetRingtoneService.ERROR";
		try
		{
			AudioItem item = intent.getParcelableExtra("com.Dalridex.ML.Savage.SetRingtoneService.AUDIO_ITEM");
			String folder = intent.getStringExtra("com.Dalridex.ML.Savage.SetRingtoneService.AUDIO_FOLDER");
			// With no type extra, the track becomes the phone ringtone.
			int type = intent.getIntExtra("com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_TYPE",
					RingtoneManager.TYPE_RINGTONE);
			if (item != null && setSound(item, folder, type))
				result = "com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_SET";
		}
		catch (IOException | SecurityException e)
		{
			e.printStackTrace();
		}
		sendBroadcast(new Intent(result));
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException
	{
		String directory = Environment.DIRECTORY_RINGTONES;
		// Any type other than notification or alarm, ringtone included, lands in the Ringtones
		// folder.
		if (type == RingtoneManager.TYPE_NOTIFICATION)
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		else if (type == RingtoneManager.TYPE_ALARM)
			directory = Environment.DIRECTORY_ALARMS;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		// The copy is named after the URI's last segment, so "media/tone2.wav" becomes tone2.wav,
		// and setting the same track again overwrites the file.
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

		// Assets live under the playlist's folder when it names one; anything else is fetched.
		HttpURLConnection connection = null;
		InputStream in;
		// With folder "tones" and URI "a.wav" the asset opened is "tones/a.wav"; a null or empty
		// folder opens the URI as given.
		if (item.isAsset())
			in = getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
		else
		{
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			in = connection.getInputStream();
		}
		// Both streams are closed before the finally block runs, so the connection is disconnected
		// only after the copy has ended.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			for (int count; (count = input.read(buffer)) != -1; )
				out.write(buffer, 0, count);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// Guessed from the file name's extension alone.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		// Only the flag for the requested type is true, so the sound shows up in that one system
		// picker.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// A copy set before has a row for the same path: replace it.
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null)
			return false;
		// Makes the row just inserted the system default for this type.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}
}
