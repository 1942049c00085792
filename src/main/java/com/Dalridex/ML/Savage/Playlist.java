/*
 * Holds an ordered list of AudioItems with a current index and shuffle and repeat modes, and works
 * out which track plays next or before. advance() and previous() walk a play order: 0..n-1 in
 * SEQUENTIAL mode, or a cached shuffled permutation in SHUFFLE mode that is rebuilt when it is
 * missing or the wrong size. PlaylistBuilder makes instances from resource arrays and fetches M3U
 * sources over HTTP. PlaylistFileIo saves and loads instances as JSON in the files folder. Both
 * watch a volatile cancel flag, so another thread can stop them.
 */
package com.Dalridex.ML.Savage;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks with the current track and the shuffle and repeat modes. Built from the
 * screen's string arrays by PlaylistBuilder, written to and read from a file by PlaylistFileIo.
 */
public class Playlist
{
	/** The assets sub-folder that ASSET tracks are in. */
	static final String ASSET_FOLDER = "audio";

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistLoadMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public String id, name, folder, activityClassName;
	public PlaylistLoadMode loadMode;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * The constructor stores the list it is given; build() and read() each pass a freshly made
	 * list.
	 */
	private final List<AudioItem> items;
	/** Shuffled play order (item indexes), made by shuffle(). */
	private int[] order;
	/**
	 * Either -1 or a valid index, because every assignment goes through setCurrentIndex or takes a
	 * value from the play order.
	 */
	private int currentIndex = -1;

	Playlist(List<AudioItem> items)
	{
		this.items = items;
	}

	/**
	 * True when the types array names an EXPANDABLE source with a file (URL) to expand.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Stops at the shorter of the two arrays; an EXPANDABLE entry with an empty file does not
		// count.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.TrackType.EXPANDABLE.name().equals(types[i].trim()) && files[i].length() > 0)
				return true;
		return false;
	}

	/**
	 * Called by the screens before they reconcile the service's list with a new one. Playlists
	 * share no state between instances, so there is nothing to bring up to date: a no-op.
	 */
	public static void update()
	{
	}

	public int size()
	{
		return items.size();
	}

	/** The same playlist: the same id, even in another instance. */
	public boolean isSameAs(Playlist other)
	{
		// Two playlists whose ids are null count as the same only when they are one instance.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	public boolean isSameInstance(Playlist other)
	{
		return other == this;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** The track at index, or null. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/** The current track's index, -1 when none. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** Selects a track; an invalid index selects none. */
	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		// The -1 check keeps an argument of -1 from matching when no track is selected.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;
		return -1;
	}

	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/**
	 * Makes a new random play order for SHUFFLE mode that starts at the current track, so each
	 * track plays once a round. The track indexes stay as they are.
	 */
	public void shuffle()
	{
		List<Integer> list = new ArrayList<>();
		// Leaves out the current track so it can be put first; with no current track every index
		// is shuffled.
		for (int i = 0; i < items.size(); i++)
			if (i != currentIndex)
				list.add(i);
		Collections.shuffle(list);
		if (currentIndex != -1)
			list.add(0, currentIndex);
		int[] newOrder = new int[list.size()];
		for (int i = 0; i < newOrder.length; i++)
			newOrder[i] = list.get(i);
		order = newOrder;
	}

	/**
	 * Moves to the next track in play order (the shuffled order in SHUFFLE mode). At a track's end
	 * ONE_TRACK plays it again. Past the last track ALL_TRACKS, and ONE_TRACK on a manual move,
	 * wrap to the first; OFF keeps the last track selected and returns -1, so playback stops.
	 * @return the index to play, or -1
	 */
	public int advance(AdvanceReason reason)
	{
		if (items.isEmpty())
			return -1;
		// Repeats only when the track ended on its own and one is selected; a manual skip moves on
		// to the next track.
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED && currentIndex != -1)
			return currentIndex;
		int[] playOrder = playOrder();
		// With no current track positionOf gives -1, so position 0 starts at the first entry of
		// the play order.
		int position = positionOf(playOrder) + 1;
		// Example: SEQUENTIAL with 3 tracks and current 2 gives position 3, the length, so OFF
		// returns -1 and leaves 2 selected, while the other modes play index 0.
		if (position == playOrder.length)
		{
			if (repeatMode == RepeatMode.OFF)
				return -1;
			position = 0;
		}
		currentIndex = playOrder[position];
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order; before the first, OFF stays on the first track
	 * and the other modes wrap to the last.
	 * @return the index to play, -1 for an empty list
	 */
	public int previous()
	{
		if (items.isEmpty())
			return -1;
		int[] playOrder = playOrder();
		// With no current track the position is -2, so this also lands on the first or last entry,
		// by repeat mode.
		int position = positionOf(playOrder) - 1;
		if (position < 0)
			position = repeatMode == RepeatMode.OFF ? 0 : playOrder.length - 1;
		currentIndex = playOrder[position];
		return currentIndex;
	}

	private int[] playOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			// Rebuilt when no order exists yet or when the item count differs from the order's
			// length.
			if (order == null || order.length != items.size())
				shuffle();
			return order;
		}
		// Built fresh on each call as the identity order 0..n-1.
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++)
			sequential[i] = i;
		return sequential;
	}

	private int positionOf(int[] playOrder)
	{
		for (int i = 0; i < playOrder.length; i++)
			if (playOrder[i] == currentIndex)
				return i;
		return -1;
	}

	/**
	 * Builds a playlist: a screen's (with the Context constructor) from its string arrays, or the
	 * playlist manager's (with the id and name constructor) with its EXPANDABLE sources fetched.
	 */
	public static class PlaylistBuilder
	{
		public String id, name, folder = ASSET_FOLDER, activityClassName;
		public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> tracks = new ArrayList<>();
		/** 0 pending, 1 adding tracks, 2 done. */
		private volatile int phase;
		private volatile boolean cancelled;
		/**
		 * Set when any EXPANDABLE source throws; build() then returns null even though the other
		 * tracks were collected.
		 */
		private boolean failed;

		public PlaylistBuilder(Context context)
		{
			activityClassName = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds a track for each entry. An EXPANDABLE entry is an M3U playlist URL: it is fetched and
		 * each of its URLs is added as a REMOTE_FILE track named by its #EXTINF line. A source that
		 * can't be fetched makes build() return null. Stops when cancelled.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Makes isRunning() true during the loop; the phase becomes 2 at the end even when the
			// loop stopped early on a cancel.
			phase = 1;
			for (int i = 0; i < files.length && !cancelled; i++)
			{
				// The titles, descriptions and types arrays must be at least as long as files. The
				// trimmed type must name a TrackType exactly, or valueOf throws
				// IllegalArgumentException.
				AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].trim());
				if (type != AudioItem.TrackType.EXPANDABLE)
					tracks.add(track(files[i], titles[i], descriptions[i], type));
				else
				{
					try
					{
						expand(files[i], descriptions[i]);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						failed = true;
					}
				}
			}
			phase = 2;
			return this;
		}

		private void expand(String source, String description) throws IOException
		{
			URL url = new URL(source);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// 15-second connect and read timeouts limit how long an unreachable source blocks the
			// calling thread.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException(source + ": HTTP " + connection.getResponseCode());
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String title = null;
				for (String line; !cancelled && (line = in.readLine()) != null; )
				{
					line = line.trim();
					// The title is the text after the first comma, so "#EXTINF:123,Artist - Song"
					// gives "Artist - Song"; it names only the next URL line.
					if (line.startsWith("#EXTINF:"))
						title = line.substring(line.indexOf(',') + 1).trim();
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						tracks.add(track(new URL(url, line).toString(), title != null ? title : line, description,
								AudioItem.TrackType.REMOTE_FILE));
						title = null;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		private static AudioItem track(String uri, String title, String description, AudioItem.TrackType type)
		{
			AudioItem item = new AudioItem();
			item.uri = uri;
			item.title = title;
			item.description = description;
			item.type = type;
			return item;
		}

		/** Thread-safe: stops addTracks from another thread. */
		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPending()
		{
			return phase == 0 && !cancelled;
		}

		public boolean isRunning()
		{
			return phase == 1 && !cancelled;
		}

		/** The playlist, or null when a source could not be expanded. */
		public Playlist build()
		{
			// Copies the collected tracks, so later addTracks calls do not change a playlist that
			// was already built.
			phase = 2;
			if (failed)
				return null;
			Playlist playlist = new Playlist(new ArrayList<>(tracks));
			playlist.id = id;
			playlist.name = name;
			playlist.folder = folder;
			playlist.activityClassName = activityClassName;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Writes a playlist to, or reads it from, a JSON file in the app's files folder, with the time
	 * it was saved. Setting state to CANCELLED from another thread stops it.
	 */
	public static class PlaylistFileIo
	{
		public enum LoadState { IDLE, OPENING, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so that CANCELLED, set on another thread, is seen by the loops below.
		 */
		public volatile LoadState state = LoadState.IDLE;
		/** When the file was saved, in ms since the epoch; set by open() and write(). */
		public long savedTimeMillis;

		private final Playlist playlist;
		/**
		 * The parsed file that open() keeps for read(), so read() needs open() to have run first.
		 */
		private JSONObject json;

		/** A reader: open(), then read(). */
		public PlaylistFileIo()
		{
			this(null);
		}

		/** A writer of the playlist. */
		public PlaylistFileIo(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isOpening()
		{
			return state == LoadState.OPENING;
		}

		public boolean isReading()
		{
			return state == LoadState.READING;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoadState.FAILED;
		}

		/** Moves to the next state unless cancelled. */
		private boolean enter(LoadState next)
		{
			// Once the state is CANCELLED, this never changes it; only the catch blocks set FAILED
			// directly.
			if (isCancelled())
				return false;
			state = next;
			return true;
		}

		/**
		 * Reads the file and its save time.
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void open(Context context, String filename) throws IOException
		{
			// A cancelled reader returns here without reading, and read() then returns null
			// through its own enter check.
			if (!enter(LoadState.OPENING))
				return;
			StringBuilder text = new StringBuilder();
			// An IOException from opening or reading the file goes to the caller with the state
			// left at OPENING.
			try (Reader in = new InputStreamReader(new FileInputStream(new File(context.getFilesDir(), filename)), "UTF-8"))
			{
				char[] buffer = new char[4096];
				for (int n; (n = in.read(buffer)) != -1; )
				{
					if (isCancelled())
						return;
					text.append(buffer, 0, n);
				}
				json = new JSONObject(text.toString());
				savedTimeMillis = json.getLong("savedTimeMillis");
				// Leaves the state CANCELLED if a cancel arrived during parsing.
				enter(LoadState.DONE);
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				throw new IOException(filename, e);
			}
		}

		/** The playlist in the opened file; null when cancelled. */
		public Playlist read(Context context) throws IOException
		{
			if (!enter(LoadState.READING))
				return null;
			try
			{
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++)
				{
					if (isCancelled())
						return null;
					JSONObject trackJson = tracks.getJSONObject(i);
					AudioItem item = new AudioItem();
					// write() leaves null fields out, because JSONObject.put with a null value
					// removes the key, and optString with a null fallback brings them back as
					// null.
					item.uri = trackJson.optString("uri", null);
					item.title = trackJson.optString("title", null);
					item.description = trackJson.optString("description", null);
					item.artist = trackJson.optString("artist", null);
					item.album = trackJson.optString("album", null);
					item.year = trackJson.optString("year", null);
					// The type and the three mode names are required: a missing key throws
					// JSONException and an unknown name throws IllegalArgumentException, and both
					// are rethrown as IOException with the state FAILED.
					item.type = AudioItem.TrackType.valueOf(trackJson.getString("type"));
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				loaded.id = json.optString("id", null);
				loaded.name = json.optString("name", null);
				loaded.folder = json.optString("folder", null);
				loaded.activityClassName = json.optString("activityClassName", null);
				loaded.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// A saved index that is out of range for the loaded tracks becomes -1.
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				enter(LoadState.DONE);
				return loaded;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		/** Writes the playlist with the current time as its save time. */
		public void write(Context context, String filename) throws IOException
		{
			// Unlike open() and read(), a cancelled writer throws instead of returning quietly.
			if (!enter(LoadState.WRITING))
				throw new InterruptedIOException("cancelled");
			try
			{
				savedTimeMillis = System.currentTimeMillis();
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}
				JSONObject root = new JSONObject().put("savedTimeMillis", savedTimeMillis).put("id", playlist.id)
						.put("name", playlist.name).put("folder", playlist.folder)
						.put("activityClassName", playlist.activityClassName).put("loadMode", playlist.loadMode.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("tracks", tracks);
				// A last check before the file is touched, so a cancel during JSON building leaves
				// any existing file unchanged.
				if (isCancelled())
					throw new InterruptedIOException("cancelled");
				// Replaces the whole file contents, and try-with-resources closes the stream even
				// when the write fails.
				try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8"))
				{
					out.write(root.toString());
				}
				enter(LoadState.DONE);
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}
	}
}
