/*
 * Data holder for one track with public fields. Whether two items are the same track is decided by
 * uri, title and type alone. The parcel form writes the seven fields in a fixed order that
 * createFromParcel reads back.
 */
package com.Dalridex.ML.Savage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. Parcelable so the screens can keep it in their saved state and send it
 * to SetRingtoneService.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The track types; a screen's R.array.&lt;Screen&gt;_track_types holds these names.
	 */
	public enum TrackType
	{
		/** A file in the app's assets, relative to the playlist's folder. */
		ASSET,
		/** An audio file at a URL; it may be downloaded to the cache. */
		REMOTE_FILE,
		/** An endless stream at a URL, with a statistics page on its server. */
		LIVE_STREAM,
		/** An M3U playlist URL that expands into REMOTE_FILE tracks. */
		EXPANDABLE;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem();

	/**
	 * All fields are public and may be null; the EMPTY item has every field null.
	 */
	public String uri, title, description, artist, album, year;
	public TrackType type;

	/**
	 * A shared non-null placeholder that matches no real track.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * Null-safe: true when both are null or the same track.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Example: two nulls give true, null with an item in either order gives false, and two
		// distinct objects are compared through isSameAs.
		return a == b || (a != null && a.isSameAs(b));
	}

	/**
	 * The same track: same uri, title and type (items of two lists built from the same sources).
	 */
	public boolean isSameAs(AudioItem other)
	{
		// Description, artist, album and year are not compared, so two items differing only there
		// count as the same track.
		return other != null && Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
				&& type == other.type;
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	public boolean isDownloadable()
	{
		return type == TrackType.REMOTE_FILE;
	}

	public boolean hasShareableUrl()
	{
		// A null type gives false, as ASSET does.
		return type != null && type != TrackType.ASSET;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Null strings are written as null and come back as null.
		for (String s : new String[] { uri, title, description, artist, album, year })
			out.writeString(s);
		// The type goes last, as its name; createFromParcel reads the fields back in this same
		// order.
		out.writeString(type != null ? type.name() : null);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String type = in.readString();
			// A name that no TrackType has makes valueOf throw IllegalArgumentException.
			item.type = type != null ? TrackType.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
