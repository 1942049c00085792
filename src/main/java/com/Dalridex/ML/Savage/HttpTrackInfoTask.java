/*
 * Fetches the /7.html page on the host and port of the given stream URL on a background thread. It
 * splits the text between <body> and </body> into seven comma-separated fields and delivers them
 * as ShoutcastStats on the main thread. Failures store an error code and the page in fields that
 * onPostExecute reads.
 */
package com.Dalridex.ML.Savage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's statistics from its server's SHOUTcast v1 page http://host:port/7.html,
 * whose body reads CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class HttpTrackInfoTask extends TrackInfoLoader<String, ShoutcastStats>
{
	/**
	 * Receives, on the main thread, the statistics; or the error followed by empty statistics.
	 */
	public interface TrackInfoListener
	{
		void onResult(ShoutcastStats stats);

		/**
		 * @param page the text of a page that is not a statistics page (codes -1 and -3), else null
		 * @param errorCode -1 no body, -2 the page could not be fetched, -3 the body isn't the statistics
		 */
		void onError(String page, int errorCode);
	}

	private final TrackInfoListener listener;
	/**
	 * Written by doInBackground and read by onPostExecute to report a failure.
	 */
	private String errorPage;
	private int errorCode;

	public HttpTrackInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastStats doInBackground(String... uris)
	{
		String page;
		try
		{
			URL stream = new URL(uris[0]);
			// Keeps the stream URL's protocol, host and port but replaces its path; getPort() is
			// -1 when the URL names no port, which makes the default port be used.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
					stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// SHOUTcast servers give this page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try
			{
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
				page = out.toString("UTF-8");
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			errorCode = -2;
			return null;
		}

		errorPage = page;
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		// When start is -1 this search begins at 0, and the check below rejects that case anyway.
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0)
		{
			errorCode = -1;
			return null;
		}
		// The limit of 7 keeps commas in the song title: "5,1,9,100,7,128,A, B" gives a last field
		// of "A, B".
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		try
		{
			if (fields.length == 7)
			{
				ShoutcastStats stats = new ShoutcastStats();
				stats.currentListeners = Integer.parseInt(fields[0].trim());
				stats.online = Integer.parseInt(fields[1].trim());
				stats.peakListeners = Integer.parseInt(fields[2].trim());
				stats.maxListeners = Integer.parseInt(fields[3].trim());
				stats.uniqueListeners = Integer.parseInt(fields[4].trim());
				stats.bitrate = Integer.parseInt(fields[5].trim());
				stats.songTitle = fields[6].trim();
				return stats;
			}
		}
		catch (NumberFormatException e)
		{
			// falls through to the error below
		}
		// Reached with fewer than seven fields or a non-numeric one; errorPage still holds the
		// page text.
		errorCode = -3;
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastStats stats)
	{
		// The error is reported first and empty stats follow, so the listener always gets exactly
		// one onResult.
		if (stats == null)
		{
			listener.onError(errorPage, errorCode);
			stats = ShoutcastStats.empty();
		}
		listener.onResult(stats);
	}
}
