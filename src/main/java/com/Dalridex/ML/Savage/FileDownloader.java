/*
 * Downloads run one at a time on the IntentService worker thread, streaming the HTTP body into
 * path.part and renaming it to the target when complete. A CANCEL intent is checked in
 * onStartCommand on the main thread and sets the volatile cancelled flag when its URI matches the
 * download in progress; the copy loop reads that flag between buffers. Every outcome is a
 * broadcast carrying FROM_URI.
 */
package com.Dalridex.ML.Savage;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file at a time on the IntentService worker thread: an intent with no action is a
 * download of FROM_URI to TO_PATH, written to a temporary file that takes the final name once
 * complete. CANCEL acts at once in onStartCommand on the main thread, on the download in
 * progress. Reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.Dalridex.ML.Savage.";

	/**
	 * The URI now being downloaded, null between downloads; read on the main thread to match
	 * CANCEL intents.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The CANCEL intent is still queued, so the service stops only after it.
		if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())
				&& currentUri != null && currentUri.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI")))
			cancelled = true;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// CANCEL intents also arrive in this queue; any intent with an action is skipped here
		// because it was handled in onStartCommand.
		if (intent == null || intent.getAction() != null)
			return;
		String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
		// Reset before each download so a flag left set by an earlier cancel does not stop this
		// one.
		cancelled = false;
		currentUri = fromUri;
		try
		{
			download(intent, fromUri, toPath);
		}
		finally
		{
			// Cleared even when a runtime exception escapes, so a later CANCEL cannot match a
			// finished download.
			currentUri = null;
		}
	}

	private void download(Intent intent, String fromUri, String toPath)
	{
		File target = new File(toPath);
		// Built up front because both the existing-file shortcut and a successful rename send it,
		// with AUTOPLAY copied from the request.
		Intent done = broadcast("DOWNLOADED", fromUri);
		done.putExtra(PREFIX + "extra.TO_PATH", toPath);
		done.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
		// Without OVERWRITE a complete file already there is kept.
		if (!intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists())
		{
			sendBroadcast(done);
			return;
		}
		Intent downloading = broadcast("DOWNLOADING", fromUri);
		downloading.putExtra(PREFIX + "extra.TO_PATH", toPath);
		sendBroadcast(downloading);

		// A partial file never has the final name, so the existence check above only ever finds
		// finished files.
		File temp = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, without parameters and lower-cased: "Text/HTML;
			// charset=UTF-8" becomes "text/html".
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
				throw new IOException("Unacceptable content type " + type);

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				// The flag is checked before each read, so a cancel takes effect after at most one
				// more 8192-byte buffer or blocking read.
				while (!cancelled && (count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
			finally
			{
				out.close();
				in.close();
			}
			if (cancelled)
			{
				temp.delete();
				sendBroadcast(broadcast("CANCELLED", fromUri));
			}
			else if (temp.renameTo(target))
			{
				sendBroadcast(done);
			}
			else
			{
				throw new IOException("Cannot rename " + temp + " to " + target);
			}
		}
		catch (IOException e)
		{
			// Removes any partial file left by a failed request, write or rename.
			temp.delete();
			Intent error = broadcast("ERROR", fromUri);
			error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.toString());
			sendBroadcast(error);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private static Intent broadcast(String name, String fromUri)
	{
		Intent local = new Intent(PREFIX + "FileDownloader.broadcast." + name);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(PREFIX + "extra.FROM_URI", fromUri);
		return local;
	}
}
