/*
 * Checks Playlist's index movement under each repeat and shuffle mode, its test for an expandable
 * source, AudioItem parceling and the cancelled state of file reading and writing. Every list is
 * built from the first four entries of Audio314572's resource arrays through PlaylistBuilder.
 */
package com.Dalridex.ML.Savage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.Dalridex.ML.Savage.Playlist.AdvanceReason;
import com.Dalridex.ML.Savage.Playlist.RepeatMode;
import com.Dalridex.ML.Savage.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/** Audio314572's four tracks before its expandable source. */
	private Playlist playlist(RepeatMode repeatMode, ShuffleMode shuffleMode)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.repeatMode = repeatMode;
		builder.shuffleMode = shuffleMode;
		return builder.addTracks(tracks(R.array.Audio314572_track_files), tracks(R.array.Audio314572_track_titles),
				tracks(R.array.Audio314572_track_descriptions), tracks(R.array.Audio314572_track_types)).build();
	}

	private String[] tracks(int array)
	{
		// Copying only four entries keeps the tracks that come before the expandable source.
		return Arrays.copyOf(context.getResources().getStringArray(array), 4);
	}

	@Test
	public void advanceFollowsTheRepeatMode()
	{
		Playlist off = playlist(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
		off.setCurrentIndex(2);
		// A manual advance from index 2 moves to 3; at the last index a track end returns -1 and
		// leaves the index at 3.
		assertEquals(3, off.advance(AdvanceReason.MANUAL));
		assertEquals(-1, off.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(3, off.getCurrentIndex());

		Playlist all = playlist(RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL);
		all.setCurrentIndex(3);
		// ALL_TRACKS wraps from the last index 3 to 0, and previous wraps back from 0 to 3.
		assertEquals(0, all.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(3, all.previous());

		Playlist one = playlist(RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL);
		one.setCurrentIndex(1);
		// ONE_TRACK repeats the current track when it ends, but a manual advance still moves on to
		// the next.
		assertEquals(1, one.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(2, one.advance(AdvanceReason.MANUAL));
	}

	@Test
	public void shufflePlaysEachTrackOnceFromTheCurrentOne()
	{
		Playlist shuffled = playlist(RepeatMode.OFF, ShuffleMode.SHUFFLE);
		shuffled.setCurrentIndex(2);
		// The order is shuffled after setting index 2; the loop runs until advance returns -1, and
		// a repeated index fails because add returns false.
		shuffled.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(2);
		for (int index; (index = shuffled.advance(AdvanceReason.TRACK_ENDED)) != -1; )
			assertTrue(played.add(index));
		assertEquals(4, played.size());
	}

	@Test
	public void onlyAnExpandableSourceMakesAListExpandable()
	{
		// The types array comes first and the files array second.
		assertTrue(Playlist.isExpandable(context, R.array.Audio314604_track_types, R.array.Audio314604_track_files));
		// Titles in place of types: no entry is EXPANDABLE
		assertFalse(Playlist.isExpandable(context, R.array.Audio314604_track_titles, R.array.Audio314604_track_files));
	}

	@Test
	public void anItemSurvivesAParcel()
	{
		AudioItem item = playlist(RepeatMode.OFF, ShuffleMode.SEQUENTIAL).getItem(2);
		item.artist = "Artist";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds to the start so the item is read back from the beginning of what was written.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		// The parceled copy matches the original, keeps the artist set before writing, and is
		// still downloadable.
		assertTrue(AudioItem.areSame(copy, item) && copy.isDownloadable() && "Artist".equals(copy.artist));
		assertFalse(AudioItem.areSame(AudioItem.empty(), item));
	}

	@Test
	public void fileIoStopsWhenCancelled() throws IOException
	{
		Playlist playlist = playlist(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
		new Playlist.PlaylistFileIo(playlist).write(context, "list.json");
		Playlist.PlaylistFileIo reader = new Playlist.PlaylistFileIo();
		// The state is set to CANCELLED before open, so read returns null rather than a list.
		reader.state = Playlist.PlaylistFileIo.LoadState.CANCELLED;
		reader.open(context, "list.json");
		assertNull(reader.read(context));
		Playlist.PlaylistFileIo writer = new Playlist.PlaylistFileIo(playlist);
		writer.state = Playlist.PlaylistFileIo.LoadState.CANCELLED;
		// A writer set to CANCELLED fails with IOException instead of writing.
		assertThrows(IOException.class, () -> writer.write(context, "list.json"));
	}
}
