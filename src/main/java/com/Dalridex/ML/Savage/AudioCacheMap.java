/*
 * Keeps download state per key, which getDisplayName parses as a URI, in insertion order. Setters
 * create entries on demand, while getters read without adding any. The whole map travels as one
 * byte block, defined by write and read, for both the file and the parcel. A status listener hears
 * every setStatus call.
 */
package com.Dalridex.ML.Savage;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache kept by AudioCacheService. Downloads go to the folder "audio_cache" under
 * java.io.tmpdir, which Android sets to the app's cache folder. The same bytes are written to a
 * parcel and to the cache file (AudioCacheSaver, AudioCacheLoader).
 */
public class AudioCacheMap implements CacheMap, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StatusListener statusListener;

	/**
	 * Every setter goes through this, so the first setter call for a key adds its entry at the end
	 * of the insertion order.
	 */
	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String key)
	{
		// Readers never add entries; an unknown key gives the values of CacheItem.empty().
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCachePath()
	{
		// Computed afresh on every call from the system property.
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	@Override
	public void setStatusListener(StatusListener listener)
	{
		statusListener = listener;
	}

	@Override
	public void setProgress(String key, int progress)
	{
		obtain(key).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status)
	{
		// Progress is stored first, so a listener told of the new status already finds the new
		// progress.
		setProgress(key, progress);
		setStatus(key, status);
	}

	@Override
	public void setStatus(String key, CacheItem.CacheState status)
	{
		obtain(key).state = status;
		// The listener runs on the caller's thread after the state is stored; with no listener set
		// the change is silent.
		if (statusListener != null)
			statusListener.onStatusChanged(key, status);
	}

	@Override
	public void setPath(String key, String path)
	{
		obtain(key).path = path;
	}

	@Override
	public void setSaved(String key, boolean saved)
	{
		obtain(key).saved = saved;
	}

	@Override
	public boolean hasItem(String key)
	{
		// Unlike the getters, this tells an unknown key apart from an entry holding default
		// values.
		return items.containsKey(key);
	}

	@Override
	public boolean isReady(String key)
	{
		return getItem(key).saved;
	}

	@Override
	public CacheItem.CacheState getStatus(String key)
	{
		return getItem(key).state;
	}

	@Override
	public String getPath(String key)
	{
		return getItem(key).path;
	}

	@Override
	public String getDisplayName(String key)
	{
		// Example: a key whose last path segment is song.mp3 gives song.mp3; a key with no path
		// segment gives an empty string.
		String name = Uri.parse(key).getLastPathSegment();
		return name != null ? name : "";
	}

	@Override
	public String getTempPath(String key)
	{
		// Example: a key with hashCode 255 and last segment song.mp3 gives ff_song.mp3 in the
		// cache folder; a negative hash gives eight hex digits, so -1 gives ffffffff.
		return new File(getCachePath(), Integer.toHexString(key.hashCode()) + "_" + getDisplayName(key)).getPath();
	}

	void write(DataOutputStream out) throws IOException
	{
		// Layout: entry count, then for each entry its key, state name, saved flag, path and
		// progress, in insertion order. read consumes the fields in exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.saved);
			out.writeUTF(item.path);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or below gives an empty map. A key repeated in the stream reuses its
		// entry, so the later values win.
		for (int count = in.readInt(); count > 0; count--)
		{
			CacheItem item = map.obtain(in.readUTF());
			// valueOf throws IllegalArgumentException for a name that is no CacheState value,
			// which AudioCacheLoader reports as ERROR.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.saved = in.readBoolean();
			item.path = in.readUTF();
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The parcel holds one byte array in the file format; the status listener is not part of
		// it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			write(new DataOutputStream(bytes));
		}
		catch (IOException e)
		{
			// The IOException is wrapped because writeToParcel cannot throw a checked exception.
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			try
			{
				// Reads back what writeToParcel stored; a bad state name throws
				// IllegalArgumentException out of here.
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
