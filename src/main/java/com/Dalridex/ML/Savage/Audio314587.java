/*
 * Shows one playlist of audio tracks in a RecyclerView and drives a bound AudioService through
 * start-service intents for play, pause, stop, previous and next. A seek bar, time labels, a
 * blinking paused time and shuffle/repeat tints are kept in step by AudioServiceReceiver and a
 * one-second progress runnable. onCreate either builds the playlist from resource arrays or, when
 * Playlist.isExpandable holds, asks Audio314587_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver later swaps the result into the playlist field and hands it to the
 * service. onStart binds the audio and cache services and registers three receivers, and onStop
 * releases them and saves an expandable list. Shuffle and repeat modes live in a shared
 * preferences file and are reread whenever they are needed, while each row's context menu offers
 * track info, sound setting behind permission steps, sharing and cache actions.
 */
package com.Dalridex.ML.Savage;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Dalridex.ML.Savage.AudioService.PlaybackState;
import com.Dalridex.ML.Savage.Playlist.AdvanceReason;
import com.Dalridex.ML.Savage.Playlist.PlaylistLoadMode;
import com.Dalridex.ML.Savage.Playlist.PlaylistBuilder;
import com.Dalridex.ML.Savage.Playlist.RepeatMode;
import com.Dalridex.ML.Savage.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * This activity displays a list of audio player tracks. It discovers the list of tracks
 * at runtime and parses a JSON playlist file only if it is needed. Otherwise, it simply
 * reads the list of tracks from the embedded R.array resources.
 */
public class Audio314587 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance of this activity; in this class it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 marks the theme index as unresolved. onCreate fills it from ThemeResolver, and both share
     * fallbacks pass it to ThemeResolver.getAppName to name the app.
     */
    int themeStyle = -1;
    /**
     * These hold the request code (1 ringtone, 2 notification, 3 alarm) and row position of a
     * sound setting that waits on a confirm dialog, the system settings screen or a permission
     * result. -1 in either means nothing is pending, and each path that ends the flow sets both
     * back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * This is replaced from PodcastPreferences in every onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when audioConnection connects and set to null only in onDestroy, so it can still point
     * at the service after onStop has unbound. Every use checks it for null first.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These are the rows on screen. onServiceConnected may replace this with the service's own
     * object when the contents match, and then changes to its index or modes are seen by the
     * service as well.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * serviceStarting turns true as soon as a bind is requested and returns to false only in
     * onStop. serviceBound turns true on connection. onStart binds only when both are false, and
     * onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private SeekBar seekBar;
    /**
     * These feature switches are read by onCreateContextMenu and onContextItemSelected. A false
     * value keeps the entry off the row menu and makes the matching case do nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;

    /**
     * Set by cacheConnection on connection and cleared on disconnect and in onStop. CacheSyncTask
     * reads it from its background thread, and isCachedFile depends on it.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheMap cacheMonitor;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A new task is created on each cache connection. onStop cancels it so its loops stop early
     * through isCancelled.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * This is the root of the track info dialog's view. It is inflated in onCreateDialog(2) and
     * filled in onPrepareDialog(2), and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * refreshItem is the toolbar refresh entry while needRefresh holds. refreshing records that
     * the refresh animation was asked for before the menu existed, so onCreateOptionsMenu can
     * start it late. It is saved across restarts for the same reason.
     */
    private MenuItem refreshItem;
    private boolean needRefresh;
    private boolean refreshing;
    private boolean shareActionEnabled = true;
    /**
     * resumePending asks for the first track to start once the playlist and the service meet.
     * onCreate sets it to false, and populateList and onServiceConnected clear it after acting on
     * it.
     */
    private boolean resumePending;
    /**
     * playlistExpandable decides whether the list goes through the playlist manager service (load,
     * expand, save) or is built in place from resources. It also gates the saving in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * This is true from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * This is the visibility the blinker applies on its next tick, flipped after each tick.
     */
    private boolean blinkOn = false;

    /**
     * One Toast is reused by showToast, so repeated toggles re-show it with new text.
     */
    private Toast toast = null;
    /**
     * These are the tints for active and inactive controls. Both start as the same mostly opaque
     * white and are replaced by applyThemeColors.
     */
    private int highlightColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    private int swatchColor;
    /**
     * Display rotation at creation time; it stays -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * This is the last text put in the track title, saved across restarts. It is compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * The Handler is bound to the thread that constructs the activity. Track info results are
     * posted through it, so dialog calls run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * This is the state of the track info dialog, kept in fields so onSaveInstanceState can store
     * it and onCreate can restore it. showingTrackInfo is true while dialog 2 is up, so
     * onPrepareDialog can refill the dialog after a restart.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * pendingTrack is the row whose info is being fetched, and trackInfoLoader is the running
     * fetch task that can be cancelled. Both are cleared when a result arrives, when the progress
     * dialog is cancelled, and in onDestroy.
     */
    AudioItem pendingTrack;
    TrackInfoLoader trackInfoLoader;
    /**
     * This is a live stream URI whose stats fetch is skipped, so its info shows empty right away.
     * volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadStatsUri;

    // Toggles the visibility of the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // setCurrentTime finds currentTimeView lazily. Until that view exists the blinker
            // changes nothing and blinkOn keeps its value.
            if (currentTimeView != null) {
                // Starting from false, the first tick hides the time, the second shows it, and so
                // on, so the label flashes at the blinker's rate.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the controls and the list, and restores the dialog, refresh and status state from the
     * bundle. It then either builds the playlist in place or leaves it to the playlist manager. It
     * ends by binding volume keys to music, loading the banner, recording the rotation and tinting
     * the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio314587_activity_title);
        // The controls layout is inflated into the stub. NO_ID leaves the inflated root with the
        // id from its own layout instead of an id set on the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields and looked up lazily here and in
        // updatePlayButtons, which shows exactly one of the two.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat all use this activity as listener, and onClick tells
        // them apart by view id.
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
        // size, so those changes need no relayout of the list itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unresolved marker, so the theme index is looked up only once per instance.
        if (themeStyle == -1) {
            themeStyle = ThemeResolver.getThemeIndex(this);
        }

        // This becomes true when the bundle carries a track whose info was still being fetched.
        // That forces the playlist reload below to accept no saved age.
        boolean fetchingTrackInfo = false;
        // The keys mirror onSaveInstanceState. An absent key gives false, null or the given
        // default, so a bundle with some keys missing still restores.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatsUri =
                savedInstanceState.getString("LastBad7Html");
            pendingTrack =
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                fetchingTrackInfo = true;
            }
            trackTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackYear =
                savedInstanceState.getString("TrackInfoYear");
            trackShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                savedInstanceState.getString("StatusText");
            // The saved status line is shown again at once, before the service connects and sends
            // fresh text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity does not start playback from here; only code that sets this flag to
        // true elsewhere can ask for a resume.
        resumePending = false;

        // When the manager is not already loading or expanding, this activity decides how to get
        // its list. Otherwise it shows what the manager holds and waits for its broadcast.
        if (!Audio314587_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(
                Audio314587.this,
                R.array.Audio314587_track_types,
                R.array.Audio314587_track_files
            );

            if (playlistExpandable) {
                // needRefresh keeps the refresh action in the options menu for expandable lists.
                needRefresh = true;

                // When track info is (or will be) shown, reload right away;
                // otherwise accept a saved playlist up to a day old.
                loadPlaylist(showingTrackInfo || fetchingTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
            }
            else {
                // A plain list is built synchronously from the four resource arrays, with the
                // fixed playlist id, the stored shuffle and repeat modes and this class's name. It
                // is shown straight away.
                PlaylistBuilder builder = new PlaylistBuilder(Audio314587.this);
                builder.id = "Audio314587/playlist_794989_697570_314587";
                builder = builder.addTracks(
                    Audio314587.this,
                    R.array.Audio314587_track_files,
                    R.array.Audio314587_track_titles,
                    R.array.Audio314587_track_descriptions,
                    R.array.Audio314587_track_types
                );
                builder.loadMode = PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                populateList();
            }
        }
        else {
            // After a restart during a load, these flags were already restored from the bundle, so
            // they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    Audio314587.this,
                    R.array.Audio314587_track_types,
                    R.array.Audio314587_track_files
                );
                needRefresh = playlistExpandable;
            }

            // The refresh animation resumes only while an expansion is running, not during a plain
            // load.
            if (Audio314587_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
            // Until the manager's broadcast brings its result, the list it holds is shown.
            playlist = Audio314587_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                populateList();
            }
        }

        // Hardware volume keys then act on the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // The rotation is read once at creation; a null display leaves it at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme. onToolbarSwatchReady
        // may tint again once a swatch is ready.
        applyThemeColors(-1);
    }

    /**
     * Shows the playlist field. The adapter is created on the first call and only given the new
     * playlist afterwards. The saved scroll row is then restored and a pending resume is settled.
     */
    private void populateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // This activity fills three of the argument slots, along with the playlist and the
                // row layout.
                recyclerView.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio314587
                    )
                );
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex is written by savePlaylistState and is 0 when it was never saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // When a resume is pending, the first track starts if the service is stopped, or
            // if it is paused on a different playlist. The flag is cleared either way.
            if (resumePending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                resumePending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file that setRepeatMode writes, with OFF as
     * the default. valueOf throws IllegalArgumentException for a stored name that is not a
     * RepeatMode constant. The fallback chain below (playlist, then service, then OFF) runs only
     * when no preferences object comes back.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences settings =
            getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String name = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE from the same preferences file that setPlaylistMode writes, defaulting
     * to SEQUENTIAL. As with repeat, an unknown stored name makes valueOf throw, and the
     * playlist/service/SEQUENTIAL chain applies only without a preferences object.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences settings =
            getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores, in this activity's private preferences, the first fully visible row (populateList
     * scrolls back to it), plus the playlist's playback state name and current index. Nothing is
     * written before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION appears when no row is fully visible, for example with an empty list, so
            // 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * This is true only when the service is known and holds a playlist that isSameAs this one. It
     * says nothing about whether audio is sounding, so callers check isPlaying separately.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) apps need no runtime grant to write system settings, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as telephony being present. Only PHONE_TYPE_NONE, as
     * on a device without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item already exists, its action view is expanded now. Otherwise refreshing is
     * set so onCreateOptionsMenu starts the animation when the menu is built.
     */
    private void showRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        }
        else {
            refreshing = true;
        }
    }

    /**
     * This collapses the refresh action view when there is one and always clears the pending flag,
     * so a rebuilt menu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * Runs each time showDialog shows a dialog. For 2 (track info) it copies the track info fields
     * into the reused view. For 3 (progress) it starts the fetch whose result later reaches
     * showTrackInfo or the metadata listener.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        if (which == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view was
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section here (artist, album, year, stats, description) follows one rule. A
                // non-empty value shows the heading, underline and text; null or empty hides all
                // three with GONE so no blank gap is left.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumUnderline = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout. A ScrollView clamps
                        // scrollTo to its content height, which is 0 before layout, so the
                        // restored trackInfoScrollY would otherwise be lost.
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override // Runnable
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (which == 3) {
            // Dialog 3 fetches info for pendingTrack, which was set by case 6 of
            // onContextItemSelected or restored from the bundle.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live stream whose URI matches lastBadStatsUri is not fetched again; its info
                    // is shown empty right away.
                    if (isNotLastBadStatsUri(track.uri)) {
                        pendingTrack = track;
                        // Live stream stats come from an HTTP task. Its listener is given this
                        // activity and the track so the result can be shown for that track.
                        HttpTrackInfoTask.TrackInfoListener listener = new Audio314587_TrackInfoResultListener(this, track);
                        HttpTrackInfoTask statsTask = new HttpTrackInfoTask(listener);
                        trackInfoLoader = statsTask;
                        statsTask.execute(track.uri);
                    }
                    else {
                        showTrackInfo(track, ShoutcastStats.empty());
                    }
                }
                else {
                    pendingTrack = track;
                    TrackMetadataListener listener = new Audio314587_TrackMetadataCallback(this, track);

                    // Packaged assets are read through a file descriptor, and other sources
                    // through their URI.
                    if (track.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoLoader = assetTask;
                        try {
                            String filename = track.uri;
                            String folder = (playlist != null ? playlist.folder : Playlist.ASSET_FOLDER);
                            // An asset under a non-empty folder is opened by its folder-relative
                            // path. With no folder, the URI itself is the asset name. A list still
                            // loading after a restore takes the asset folder.
                            String path = folder != null && !"".equals(folder) ?
                                folder + "/" + filename : filename;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, for example when it is missing or stored compressed. The
                            // catch drops the fetch state and posts a runnable with the track
                            // instead.
                            assetTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio314587_ShowTrackInfoRunnable(this, track));
                            }
                        }
                    }
                    else {
                        // Anything that is neither an asset nor a live stream is read from its URI
                        // by a stream metadata task.
                        StreamTrackInfoTask metadataTask = new StreamTrackInfoTask(listener);
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(track.uri);
                    }
                }
            }
            else {
                if (handler != null) {
                    // With no track to fetch, the progress dialog is dropped once preparation has
                    // finished, and the user is told that there is no track info.
                    handler.post(new Audio314587_UnableTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Shows live stream stats for a track. The fetch state is cleared at once; then, on the
     * handler, the progress dialog is removed, the fields are filled and dialog 2 is shown. A null
     * result or one that is the ShoutcastStats.empty() object (compared by reference) leaves only
     * the track title. Otherwise the song title is appended after two line breaks: track "Radio"
     * and song "Tune" give "Radio", a blank line, then "Tune".
     */
    void showTrackInfo(final AudioItem track, final ShoutcastStats result) {
        trackInfoLoader = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() { // Runnable
                @Override // Runnable
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    if (result == null || result == ShoutcastStats.empty()) {
                        trackTitle = track.title;
                        trackShoutcast = "";
                    }
                    else {
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = track.title + newline + newline + result.getSongTitle();
                        }
                        else {
                            trackTitle = track.title;
                        }
                        // A nonzero online value picks the online status text. The stats section
                        // then lists status, current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        int resId = result.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline;
                        trackShoutcast = getString(resId) + newline +
                            getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners
                            ) + newline +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newline +
                            getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newline +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections.
                    // The description comes from the track, and the dialog opens at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadStatsUri(track.uri);
                }
            });
        }
    }

    /**
     * Once the progress dialog is removed: the fetch is no longer in progress.
     */
    void clearTrackInfoRequest() {
        trackInfoLoader = null;
        pendingTrack = null;
    }

    /**
     * Once the fields are filled: the dialog shows them from the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Before the dialog shows: an earlier track info dialog is dropped, so the new
     * one is built afresh.
     */
    void dismissTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Gives false for a null URI. Otherwise it gives true unless the URI equals lastBadStatsUri,
     * so while lastBadStatsUri is null every non-null URI passes.
     */
    private boolean isNotLastBadStatsUri(String uri) {
        return uri != null && !uri.equals(lastBadStatsUri);
    }

    /**
     * Gives true only with a bound cache service, a non-empty URI and a file present at the path
     * the cache service maps it to. CacheSyncTask calls this off the main thread.
     */
    private boolean isCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which is
     * how onContextItemSelected recovers both. Entries are added only for a valid row, and here
     * only groups 1 to 4 and 6 are used.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, and hasTelephony counts a missing
            // TelephonyManager as a phone.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                contextMenu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches by group id, taking the row position from the item id. An id of -1, or an unknown
     * group, goes to the superclass. Every known group counts as handled even when its guards skip
     * the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound settings pass two gates in order: the system write-settings grant, then
                // storage permission. For example, a ringtone without the grant goes: confirm
                // dialog, settings screen with code 50, onActivityResult, requestStorageForSave(1,
                // position), then setAsSound.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSave(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSave(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSave(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4: // Share
                    if (contextShareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // describeTrack builds the shared text, and the app-name line
                                // replaces it only when it comes back empty.
                                String text = describeTrack(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(
                                        R.string.listening_to,
                                        ThemeResolver.getAppName(this, themeStyle)
                                    );
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                                ).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Storing the track and showing dialog 3 is enough, because
                            // onPrepareDialog(3) starts the fetch.
                            pendingTrack = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Download to cache and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Live streams and items that are not downloadable are skipped. With the
                        // cache service bound the call goes straight to it; otherwise an intent
                        // starts AudioCacheService with the URI and AUTOPLAY set to true.
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.Dalridex.ML.Savage.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.Dalridex.ML.Savage.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // Download to cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // This is the same as the case above, but the intent path sends AUTOPLAY
                        // false, and a bound service receives the download call directly.
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent(
                                "com.Dalridex.ML.Savage.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.Dalridex.ML.Savage.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs a bound cache service; without one the selection does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the row, like a tap.
                case 15: // Play
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    // Pause and stop act only when the service holds this playlist and the row is
                    // the current track.
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                        ));
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        ));
                    }
                    break;
                case 18: // Restart
                    // When the service holds this playlist and the row is current, playback seeks
                    // to 0. The row's cached progress is reset to 0 whenever the cache service is
                    // bound.
                    if (audioService != null && playlist != null) {
                        boolean restarted;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            restarted = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            restarted = true;
                        }
                        else {
                            restarted = false;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // With a bound cache service the file is deleted directly; otherwise a
                        // DELETE intent carrying the URI starts AudioCacheService.
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                                break;
                            }
                            Intent intent = new Intent(
                                "com.Dalridex.ML.Savage.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups return straight from here, so the superclass's answer is the
                    // result.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Dismissing
     * the dialog any other way reaches cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending sound request, then asks for confirmation. OK opens the system screen
     * that grants this package the write-settings permission, using request code 50. Declining or
     * cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        DialogInterface.OnClickListener okButtonListener =
            new DialogInterface.OnClickListener() {
                @Override // OnClickListener
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS
                            );
                            intent.setData(Uri.parse("package:com.Dalridex.ML.Savage"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelButtonListener =
            new DialogInterface.OnCancelListener() {
                @Override // OnCancelListener
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            };

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            okButtonListener,
            cancelButtonListener
        );
    }

    /**
     * Request codes 1 to 3 are the sound types, which requestStorageForSave passes as permission
     * request codes. An empty grantResults, as when the request is interrupted, or a denial does
     * nothing. Whatever happened, the pending pair is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Ensures WRITE_EXTERNAL_STORAGE before setting a sound. If it is already granted, the sound
     * is set at once and the pending pair cleared. If the system says a rationale is due, a
     * confirm dialog comes first and its OK sends the request with pendingRequestCode; otherwise
     * the request goes out directly. On both request paths the pair stays set, so
     * onRequestPermissionsResult knows the row.
     */
    private void requestStorageForSave(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                DialogInterface.OnClickListener okButtonListener =
                    new DialogInterface.OnClickListener() {
                        @Override // OnClickListener
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio314587.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelButtonListener =
                    new DialogInterface.OnCancelListener() {
                        @Override // OnCancelListener
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    };

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    okButtonListener,
                    cancelButtonListener
                );
            }
            else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
                );
            }
        }
        else {
            // Codes outside 1 to 3 set nothing, but the pending pair is still cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position names an item, that the item is not a live stream and, for a ringtone, that the
     * device has telephony. Each failure shows a toast. Success starts SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int ringtoneType) {
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState()
        );
        if (mediaMounted) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(
                            Audio314587.this,
                            getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)
                            ),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            Audio314587.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.Dalridex.ML.Savage.SetRingtoneService.AUDIO_ITEM",
                                selectedItem
                        );
                        intent.putExtra(
                                "com.Dalridex.ML.Savage.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                        );
                        intent.putExtra(
                            "com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType
                        );
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                        Audio314587.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(
                    Audio314587.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            Toast.makeText(
                Audio314587.this,
                getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings. Any other value throws
     * IllegalArgumentException; callers in this class pass only those three.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override // ItemClickListener
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the index in the playlist. Then, when the service is known and the adapter has an
     * item there, it hands the playlist to the service and sends a play intent with TRACK_INDEX.
     * Without a known service only the selection moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so the index is checked against the list actually
        // shown.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );
            intent.putExtra("com.Dalridex.ML.Savage.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi look it up again and fill it
            // from the service's now-playing text.
            trackTitleView = null;
            // Before the first connection the same intent is used to bind, and the UI refresh
            // waits for onServiceConnected. Otherwise the controls are refreshed right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds the lowercase event name, here "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Routes control taps by view id. Play, pause and stop go to the service as start-service
     * intents. Previous and next go through the service only when it holds this playlist. Shuffle
     * and repeat step through their modes.
     */
    @Override // OnClickListener
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    // The current index, or 0 without a playlist, is sent with player type 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Dalridex.ML.Savage.extra.TRACK_INDEX", index);
                    intent.putExtra("com.Dalridex.ML.Savage.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }

            if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                }
                return;
            }

            if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                }
                return;
            }

            if (id == R.id.prev) {
                // When the service holds this playlist, the service moves the track. Otherwise
                // only the local selection moves, and the rows are redrawn to show it.
                if (isPlaylistPlaying()) {
                    startService(new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
                }
                return;
            }

            if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                }
                else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
                }
                return;
            }

            if (id == R.id.indicator_shuffle) {
                ShuffleMode newMode;
                String message;
                // This two-state toggle reads the mode from preferences, not from the playlist
                // object.
                if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    newMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setPlaylistMode(newMode, message);
                return;
            }

            if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = loadRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, each
                // with its own toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state and later comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service holds this
     * playlist, so while the service plays some other list the play button stays visible.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Re-syncs the seek bar, title and times with the service. The seek bar is looked up on every
     * call because onStop drops it, and it stays disabled unless the service holds this playlist.
     * With a current track, the maximum is the duration, and a position or total of -1 shows 0:00.
     * While playing, progressRunnable is queued to tick a second later.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is pulled from the service only when the view reference was
                    // dropped, as playTrackAt and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this playlist. The
                // current time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override // OnSeekBarChangeListener
                        public void onProgressChanged(SeekBar bar, int progress,
                            boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                        @Override // OnSeekBarChangeListener
                        public void onStartTrackingTouch(SeekBar bar) {
                        }
                        @Override // OnSeekBarChangeListener
                        public void onStopTrackingTouch(SeekBar bar) {
                        }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sets the shuffle mode on the local and service playlists, reshuffling when it is turned on.
     * It then updates the icon, stores PLAYLIST_MODE for loadShuffleMode, and toasts the message
     * when it is non-empty (menu choices pass null).
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist =
            audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when it is not this very instance, or
            // when there is no local playlist.
            if (shuffleMode == ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences settings =
            getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon, and stores REPEAT_MODE
     * for loadRepeatMode. It toasts the message unless it is null or empty, which is the case for
     * menu choices.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences settings =
            getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is kept and re-shown with the new text, so quick toggles replace the message
     * rather than stacking a new toast for each tap.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL, and any other value, restores the shuffle icon and dims it. SHUFFLE only applies
     * the highlight tint to the current drawable.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF dims the plain repeat icon, ONE_TRACK highlights the repeat-one icon, and ALL_TRACKS
     * highlights the plain one. SRC_IN paints the icon's shape in the given color.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    view.setColorFilter(
                        ThemeUtils.getColorAttribute(this, R.attr.colorPrimary)
                    );
                    view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Inflates the options menu, keeps the share action always in the toolbar or removes it, and
     * keeps the refresh entry only while needRefresh holds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Put this share icon in the action bar
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so showRefreshAnimation and stopRefreshAnimation can expand and
        // collapse its action view. An animation requested before the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu: the current-track entry only shows a toast, refresh saves the
     * scroll and expands the playlist, and the repeat and shuffle choices set modes without a
     * toast. Share sends a text intent, and stop sends the service a stop intent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            // The scroll position is saved before expansion rebuilds the list.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String text = "";
                // With a current service track, the text is the listening_to format around the
                // now-playing text, which is skipped when it equals no_track. The track URL
                // follows, after a space, when it is shareable. Without one, the local current
                // item is described instead.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                // The fallback text uses the app name.
                if (text.length() == 0) {
                    text = getString(
                        R.string.listening_to,
                        ThemeResolver.getAppName(this, themeStyle)
                    );
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds a share line: the title, then artist, album and year in parentheses separated by
     * commas, then the URI when it is shareable. For example, title "Tune", artist "Band" and
     * album "Live" give "Tune (Band, Live)". Without a title the URI alone is used, or an empty
     * string. The result is always wrapped in the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String text;
        String title = item != null ? item.title : "";
        if (title != null && title.length() > 0) {
            text = title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                text = title + " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", " + year;
                    }
                }
                else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            if (item.hasShareableUrl()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        }
        else {
            // Without a title, fall back to the URI
            String uri = item != null ? item.uri : null;
            if (uri != null && uri.length() > 0) {
                text = item.uri;
            }
            else {
                text = "";
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs before each showing of the menu. It ticks the shuffle and repeat submenu entries that
     * match the stored modes, so the checked state follows toggles made with the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = loadShuffleMode() == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates dialog 2 around a freshly inflated track info view kept in trackInfoView, and dialog
     * 3 as an indeterminate progress dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog;
        switch (which) {
            case 2:
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { // OnClickListener
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog clears showingTrackInfo, so a later restore does
                            // not bring the dialog back.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() { // OnCancelListener
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                    new DialogInterface.OnCancelListener() { // OnCancelListener
                        @Override // OnCancelListener
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog stops the fetch. removeDialog
                            // discards the cached dialog, so the next showDialog(3) creates and
                            // prepares it anew.
                            if (trackInfoLoader != null) {
                                trackInfoLoader.cancel(true);
                                trackInfoLoader = null;
                                pendingTrack = null;
                                removeDialog(3);
                            }
                        }
                });
                break;

             default:
                dialog = super.onCreateDialog(which);
                break;
        }
        return dialog;
    }

    /**
     * The scroll row and playback state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Binds the audio service unless a bind is already under way, binds the cache service,
     * registers the three receivers, then refreshes the controls. Each receiver is created only
     * when its field is null; onStop unregisters it and sets the field to null, so each start
     * registers it once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action carries player type 0, and BIND_AUTO_CREATE creates the service if
            // it is not running.
            Intent intent = new Intent(
                "com.Dalridex.ML.Savage.audio.action.START",
                null,
                this,
                AudioService.class
            );
            intent.putExtra("com.Dalridex.ML.Savage.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound here and unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.Dalridex.ML.Savage.broadcast.STATE_CHANGED"
            );
            filter.addAction("com.Dalridex.ML.Savage.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Dalridex.ML.Savage.broadcast.POSITION_CHANGED");
            filter.addAction("com.Dalridex.ML.Savage.broadcast.TRACK_CHANGED");
            filter.addAction("com.Dalridex.ML.Savage.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Dalridex.ML.Savage.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.Dalridex.ML.Savage.Audio314587.PlaylistManager.broadcast.PLAYLIST_LOADED"
                );
            filter.addAction("com.Dalridex.ML.Savage.Audio314587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Dalridex.ML.Savage.Audio314587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Dalridex.ML.Savage.Audio314587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Dalridex.ML.Savage.Audio314587.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Ticks once a second: it copies the service position to the seek bar and label, showing 0:00
     * for a position of -1. It queues itself again only while the service is playing, so pausing
     * or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Releases what onStart took. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds both services and unregisters the
     * receivers. It also drops the cached title and seek bar views and stops the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio314587_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The cache bind is requested in every onStart, so it is released here without a check.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
        // A binding is undone once asked for, connected or not. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The dropped views are found again by refreshPlaybackUi and setTrackTitle after the next
        // start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A running info fetch is cancelled with interruption allowed, and the service reference is
     * dropped, which is the only place it is set to null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    /**
     * For expandable playlists only, the manager's stored status decides whether to expand again
     * or to reload the saved file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio314587_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload if the saved playlist is older than a day
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause sets it back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate restores: the pending fetch, the dialog fields, the refresh flags and
     * the status text. The scroll position is read from the live dialog only while it is shown;
     * otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadStatsUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshing);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Code 50 comes back from the write-settings screen. The outcome is read from canWriteSettings
     * rather than resultCode. With the grant and a pending request, the flow moves on to the
     * storage step; without the grant, the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        requestStorageForSave(pendingRequestCode, pendingPosition);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }

                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Dalridex.ML.Savage.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's
     * current track selected when the new playlist has the same content.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.update();

                // When the service's list is a different object from the playlist field, the
                // selection is carried over only if the contents match. Differing contents return
                // here, and the service keeps its own list.
                if (!oldPlaylist.isSameInstance(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when its item is still the service's current one.
                    // Otherwise the current item is looked up in the new list, first as an item
                    // and then by URI: an item now at row 5 gives index 5, and no match gives -1,
                    // which leaves the new list's own index.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            oldPlaylist.getItem(index),
                            audioService.getCurrentItem()
                        )) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Find it in the new playlist, else look for the URI
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Keep the new playlist in the same state as the service
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is also reached when the service had no playlist at all. retryCount is reset to
            // 0 whenever the service is handed a new list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both replace the playlist field
     * with the manager's current list, override its modes with the stored ones, hand it to the
     * service and redraw. LOADED also saves the list back and restarts the paused blink, while
     * EXPANDED ends the refresh animation. NOT_LOADED falls back to a fresh expansion, and ERROR
     * stops the animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Dalridex.ML.Savage.Audio314587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the field is replaced. It is true when the service has
                // no list, or one with the same contents as the list being replaced, and in that
                // case the new list is set on the service again below.
                boolean servicePlaylistIsOld =
                    audioService != null &&
                    (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)
                    );
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist playlist = Audio314587_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The local variable shadows the field, hence the qualified writes.
                    Audio314587.this.playlist = playlist;
                    Audio314587.this.playlist.repeatMode = repeatMode;
                    Audio314587.this.playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(Audio314587.this.playlist);
                    populateList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylist();
                    if (servicePlaylistIsOld) {
                        audioService.setPlaylist(Audio314587.this.playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying() &&
                        audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.Dalridex.ML.Savage.Audio314587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.Dalridex.ML.Savage.Audio314587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistIsOld =
                    audioService != null &&
                    (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)
                    );
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist playlist = Audio314587_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio314587.this.playlist = playlist;
                    Audio314587.this.playlist.repeatMode = repeatMode;
                    Audio314587.this.playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(Audio314587.this.playlist);
                    populateList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (servicePlaylistIsOld) {
                        audioService.setPlaylist(Audio314587.this.playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.Dalridex.ML.Savage.Audio314587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.Dalridex.ML.Savage.Audio314587.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing the accepted age in
     * milliseconds (86,400,000 for one day). The result arrives later as one of the broadcasts
     * that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.Dalridex.ML.Savage.Audio314587.PlaylistManager.action.LOAD",
            null,
            this,
            Audio314587_PlaylistManager.class
        );
        intent.putExtra(
                "com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME",
                "Audio314587_playlist.json"
        );
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a rebuild from the resource arrays. First an empty playlist with the fixed id and the
     * stored modes is placed in the manager; then the four array ids and the file name go in the
     * intent, and the manager is told to save after expanding. The refresh animation runs until
     * EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.Dalridex.ML.Savage.Audio314587.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio314587_PlaylistManager.class
        );
        // Create a new empty Playlist for use in expansion
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Audio314587/playlist_794989_697570_314587";
        builder.loadMode = PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio314587_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio314587_track_files);
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio314587_track_titles);
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio314587_track_descriptions);
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio314587_track_types);
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME",
            "Audio314587_playlist.json");
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAnimation();
    }

    /**
     * The intent carries only the file name. The playlist itself is handed over through the
     * manager's setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.Dalridex.ML.Savage.Audio314587.PlaylistManager.action.SAVE",
            null,
            this,
            Audio314587_PlaylistManager.class
        );
        intent.putExtra(
            "com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME",
            "Audio314587_playlist.json"
        );
        Audio314587_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On connection the service object is read from the binder's serviceReference, and the
     * controls are synced. The paused time starts blinking, and the activity's and service's
     * playlists are reconciled before the icons are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Update the service version of the playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list with the same contents replaces the field, so the
                // activity, the adapter and the service share one object. A null or empty service
                // list receives the activity's list instead. A different non-empty list is left
                // playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending resume starts the first track now that the service is known.
                if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }

            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Brings each row's cache entry in line with the services on a background thread and returns
     * whether anything changed, so onPostExecute can redraw the list. activity must be set before
     * execute, as cacheConnection does. Both loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio314587 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // A saved flag survives only with the cache enabled and with the cached file
                // present on disk.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist =
                        activity.playlist.isSameAs(
                            activity.audioService.getPlaylist()
                        );
                    // When the service plays another list, AudioItem.empty() takes the place of
                    // the service's current item.
                    AudioItem currentItem = samePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem info = activity.cacheService.getItem(uri);
                                // A saved flag is cleared unless the cache is on and the file
                                // exists. For example, with the cache turned off every saved entry
                                // becomes unsaved.
                                if (info.saved && !(cacheEnabled && activity.isCachedFile(uri))) {
                                    activity.cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState infoState = info.state;
                                // Queued downloads start only with auto-download on, and only for
                                // downloadable items that are not live streams.
                                if (autoDownload && infoState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(
                                            item.uri,
                                            false,
                                            false
                                        );
                                    }
                                }
                                else if ((infoState == CacheItem.CacheState.PLAYING ||
                                    infoState == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(
                                        uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry takes the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the entry as it is.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                            uri, CacheItem.CacheState.STREAMING
                                        );
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(
                                            uri, CacheItem.CacheState.PLAYING
                                        );
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                        uri, CacheItem.CacheState.PAUSED
                                    );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the saved flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) &&
                                activity.cacheService.getItem(uri).saved &&
                                !(cacheEnabled && activity.isCachedFile(uri))) {
                                activity.cacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without both a playlist and a bound cache service there is nothing to compare,
                // and the result is false.
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * This runs on the main thread. The list is redrawn only when the task was not cancelled
         * and an entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connection the cache service is given the cache data file name for this list, and a new
     * sync task is started against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.requestFile("Audio314587_cache.dat");
            // The rows' cache states are brought in line with the services.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio314587.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Disconnection clears the reference, so the context-menu actions fall back to
            // starting AudioCacheService with intents.
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Updates the controls from service broadcasts, but only while the service holds this
     * playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.Dalridex.ML.Savage.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.Dalridex.ML.Savage.extra.STATE");
                    intent.getIntExtra("com.Dalridex.ML.Savage.extra.PLAYER_TYPE", 0);
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    // Preparing and Playing show the pause button, and Stopped and Paused show the
                    // play button. The blinker runs only in Paused; the other states stop it and
                    // leave the time visible.
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // Stopped resets the bar and the time. It blanks the title unless the
                            // title already shows the no_track text.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // refreshPlaybackUi also restarts the one-second progress loop.
                            refreshPlaybackUi();
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.Dalridex.ML.Savage.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                            "com.Dalridex.ML.Savage.extra.SEEK_POSITION",
                            0
                        );
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.Dalridex.ML.Savage.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                        "com.Dalridex.ML.Savage.extra.NOW_PLAYING_TEXT"
                    );
                    // Null or empty text shows no_track. Non-empty text that arrives while the
                    // service is stopped is blanked, unless the title already reads no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null &&
                            audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.Dalridex.ML.Savage.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                        "com.Dalridex.ML.Savage.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * A color of -1 derives the highlight from the control color of the toolbar theme; any other
     * value is used as is. The dim color is the theme's inactive variant of the highlight, or
     * equals the highlight when the theme attribute resolves to 0. Transport buttons and times
     * take the highlight, and shuffle and repeat start dim until their update methods highlight
     * them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                highlightColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else {
            highlightColor = color;
        }
        dimColor = highlightColor;
        int themeRes = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), highlightColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    /**
     * A swatch of -1 means none and leaves the control bar background unchanged. uiSwatch goes to
     * applyThemeColors, where -1 again means the theme colors are used.
     */
    @Override // AndromoActivity
    protected void onToolbarSwatchReady(int swatch, int uiSwatch) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(uiSwatch);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override // AndromoActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override // AndromoActivity
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override // AndromoActivity
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Analytics events are titled with the activity's toolbar title string.
     */
    @Override // AndromoActivity
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314587_activity_title);
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override // AndromoActivity
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The shared static helper decides reachability for the "material" style.
     */
    @Override // AndromoActivity
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override // AndromoActivity
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override // AndromoActivity
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
