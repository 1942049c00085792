/*
 * Screen that lists one audio playlist and drives a separately running AudioService through
 * start-service intents, mirroring its broadcasts in a control bar with a seek bar, time labels
 * and play, pause, skip, shuffle and repeat buttons. The playlist is either built at once from
 * resource arrays or, when expandable, loaded and expanded by Audio314590_PlaylistManager, whose
 * broadcasts replace the shown list and hand it to the service. onStart binds the audio and cache
 * services and registers three receivers, and onStop undoes all of it. Long-pressing a row offers
 * track info, sharing, and setting the track as a system sound after a permission chain.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control bar and as the adapter's row click and context menu
 * callback, so rows and controls all route into this one object.
 */
public class Audio314590
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Held statically, so one helper serves every instance of this screen; in this class it is
     * consulted only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu and null until then, or whenever the refresh item is removed;
     * both spinner methods test it before touching the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it later. It survives recreation under the
     * StartProgressWhenActionReady key.
     */
    private boolean startProgressFlag;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
     * from playlistExpandable, and it is saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * True when Playlist.isExpandable says the resource tracks must go through the playlist
     * manager. It chooses between the manager-driven path and building the list directly in
     * onCreate, and only expandable lists are saved in onStop and reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    /**
     * Background color of the control bar, taken from the toolbar swatch when onToolbarSwatchReady
     * supplies one.
     */
    private int trackColor;
    /**
     * Color of the play, pause, skip, title and time widgets and of active shuffle or repeat
     * indicators. The initial value stands only until applyThemeColors runs at the end of
     * onCreate.
     */
    private int toolbarColor = -536870913;
    /**
     * Color of inactive shuffle and repeat indicators; applyThemeColors derives it from
     * toolbarColor, or copies toolbarColor when the theme defines no toolbar theme.
     */
    private int secondaryColor = -536870913;

    /**
     * Created anew each time the cache service connects, and cancelled and dropped in onStop.
     */
    private CacheStateTask cacheStateTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set only in onServiceConnected, and cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind to the audio service is requested, before any connection arrives.
     * Together with serviceBound it keeps onStart and playTrack from binding a second time, and
     * lets onStop unbind a request that never connected.
     */
    private boolean serviceStarted = false;
    private boolean cacheServiceBound;

    private int lastRotation = -1;
    private String statusText;
    /**
     * Feature switches for the per-track context menu. All start true and nothing in this class
     * changes them; each hides its entry in onCreateContextMenu and makes the matching case in
     * onContextItemSelected do nothing when false.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item, pinned to the action bar with an
     * icon, or removes it.
     */
    private boolean shareVisible = true;
    private StreamType streamType = StreamType.STREAM;

    /**
     * Which visibility the blinker gives currentTimeView on its next run: true shows it, false
     * hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so its posts run on the thread that built the activity; track
     * info results reach the dialogs through it.
     */
    private final Handler uiHandler = new Handler();
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list shown in the RecyclerView. onServiceConnected may replace it with the service's own
     * instance when both describe the same list, after which both sides share one object; manager
     * broadcasts replace it with the loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Null until the audio service connects; the reference is kept through a disconnect and
     * dropped in onDestroy.
     */
    private AudioService audioService;
    /**
     * Null until the cache connection arrives, and again after onStop or a disconnect; download
     * and delete then fall back to intents, while cancel and reset skip the cache step.
     */
    private AudioCacheService audioCacheService;
    /**
     * Blinks the elapsed time label; the Paused case in AudioServiceReceiver starts it.
     */
    private Blinker blinker;
    /**
     * Self-reposting progress poll, built in the constructor and first posted by updateSeekBar.
     */
    private Runnable progressUpdater;
    /**
     * One toast reused by showToast; created on first use.
     */
    private Toast toast = null;

    // The track whose info is being fetched, and its task.
    AudioItem pendingInfoItem;
    /**
     * The running track info task, an HTTP, asset or stream task started in onPrepareDialog.
     * Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoLoader infoTask;

    // Vars for showing the track info dialog.
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, restored after layout in onPrepareDialog and reset to 0
     * for each new result.
     */
    int trackInfoScrollY;
    /**
     * pendingRequestCode holds a request code (1 ringtone, 2 notification, 3 alarm) and
     * pendingPosition the track index waiting on it. -1 in either means nothing is pending. The
     * two are always set or cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    // The stream whose statistics page was last unreadable.
    volatile String lastBadStatsUri;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the blink and progress runnables. Neither touches a view until that view has been
     * looked up, so running either before the layout exists does nothing.
     */
    public Audio314590()
    {
        blinker = new Blinker(new Runnable()
        {
            public final void run()
            {
                // Each run flips the label once, so a caller that runs it repeatedly makes it
                // blink; blinkOn remembers which way the next flip goes.
                if (currentTimeView != null)
                {
                    // Blink the current time view.
                    if (blinkOn)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

        progressUpdater = new Runnable()
        {
            public void run()
            {
                // Ends the chain when the service or the bar is gone, for instance after onStop
                // nulls seekBar; updateSeekBar starts a new chain later.
                if (audioService == null)
                    return;

                if (seekBar == null)
                    return;

                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none to report. The bar then receives -1,
                // which a SeekBar clamps to its minimum, and the label reads 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Reposting after 1000 ms only while playing means the chain ends on its own once
                // playback pauses or stops; posting on the seek bar runs it on the UI thread.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        };
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type to the label used in performSetAudio's failure toasts. Any other
     * value throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String getTypeName(int type)
    {
        String typeName;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio314590_activity_title);
    }

    private static String getEventName()
    {
        // Lowercasing the type name gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Stores the request and track first, because the permission callback and the rationale dialog
     * read them back from the fields rather than from arguments. With WRITE_EXTERNAL_STORAGE
     * already granted the audio is set at once and the pair is cleared; otherwise a request goes
     * out whose request code is the same 1, 2 or 3 that onRequestPermissionsResult switches on.
     * Example: code 2, track 5, permission held gives performSetAudio(5, TYPE_NOTIFICATION).
     */
    private void checkPermissionAndSet(int requestCode, final int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial the reason is explained first. OK issues the request;
            // Cancel, any other button or dismissing the dialog clears the pending pair, so no
            // stale track is set by a later callback.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio314590.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Codes outside 1 to 3 set nothing, but the pending pair is still cleared below.
            switch (requestCode)
            {
                case 1:
                    performSetAudio(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    performSetAudio(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    performSetAudio(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio314590_activity_title);

        // The control bar lives in a ViewStub and is inflated once here. With the inflated id set
        // to NO_ID the inflated root keeps the id from its own layout; if inflation yields no
        // view, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Every control is optional: a missing id is skipped, and the present ones share this
        // activity as listener, with onClick dispatching on the view id.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btnPrevious = findViewById(R.id.prev);
        if (btnPrevious != null)
            btnPrevious.setOnClickListener(this);
        ImageButton btnNext = findViewById(R.id.next);
        if (btnNext != null)
            btnNext.setOnClickListener(this);

        ImageButton btnShuffle = findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null)
            btnShuffle.setOnClickListener(this);
        ImageButton btnRepeat = findViewById(R.id.indicator_repeat);
        if (btnRepeat != null)
            btnRepeat.setOnClickListener(this);

        // Unlike the controls, R.id.recycler must be present, since the list code uses it without
        // null checks. Fixed size tells RecyclerView that adapter changes never change its own
        // size.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme resolved yet; the index is later used to fetch the app name for share
        // text.
        if (this.themeIndex == -1)
            this.themeIndex = ThemeResolver.getThemeIndex(this);

        // Restore saved instance.
        boolean fetchingTrackInfo = false;
        // Keys match onSaveInstanceState. Restoring statusText pushes it into the title view right
        // away, so the control bar shows the last title before the service reconnects.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadStatsUri = savedInstanceState.getString("LastBad7Html");
            // A saved item here means a track info fetch was still running at save time;
            // fetchingTrackInfo then makes the load below pass a max age of 0.
            this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                fetchingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            this.startProgressFlag = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.startProgressWhenReady = false;
        // Two paths, depending on whether the manager service is busy. When idle, an expandable
        // list is requested from the manager by LOAD and arrives later by broadcast, while a plain
        // list is built here synchronously. When busy, no new request is sent and the manager's
        // own broadcast will deliver the result.
        if (!Audio314590_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio314590_track_types, R.array.Audio314590_track_files);

            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Besides a fetch interrupted by recreation, a showing info dialog also makes the
                // max age 0; in every other case it is 86,400,000 ms, one day.
                loadPlaylist(!this.showingTrackInfo && !fetchingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A plain list is built from the four track resource arrays, with the same id
                // expandPlaylist gives its list and the stored shuffle and repeat modes, and is
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio314590/playlist_794989_697570_314590";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio314590_track_files, R.array.Audio314590_track_titles,
                        R.array.Audio314590_track_descriptions, R.array.Audio314590_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            // A fresh start recomputes expandability; after recreation the saved
            // PlaylistIsExpandable and NeedRefreshAction values are kept.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio314590_track_types, R.array.Audio314590_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }
            // The spinner is restarted only for an expansion in progress; a load or save in
            // progress shows none.
            if (Audio314590_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
            // Until the manager's broadcast brings its result, the list it holds is shown.
            this.playlist = Audio314590_PlaylistManager.getCurrentPlaylist();
            if (this.playlist != null)
            {
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 means no toolbar swatch yet, so theme default colors are applied;
        // onToolbarSwatchReady repeats this once real colors exist.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager service to load the list from its saved JSON file, passing the given
     * maximum age. The answer comes back as PLAYLIST_LOADED, handled by adopting the manager's
     * current list, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.action.LOAD", null, this,
                Audio314590_PlaylistManager.class);
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", "Audio314590_playlist.json");
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds a list with no tracks added, carrying this screen's id, modes and class name, and
     * makes it the manager's current list before sending EXPAND with the four resource array ids.
     * The manager is also asked to save after expanding, so the EXPANDED handler, unlike the
     * LOADED one, does not call savePlaylist. The spinner runs until EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio314590_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio314590/playlist_794989_697570_314590";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio314590_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio314590_track_files);
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio314590_track_titles);
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio314590_track_descriptions);
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio314590_track_types);
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", "Audio314590_playlist.json");
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The SAVE intent carries only a file name; the list itself is passed by making it the
     * manager's current list before the intent goes out.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.action.SAVE", null, this,
                                   Audio314590_PlaylistManager.class);
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", "Audio314590_playlist.json");
        Audio314590_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by saveListState. Example: a saved listIndex of 7 brings row 7 into view;
     * with nothing saved it goes to row 0.
     */
    private void refreshList()
    {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null)
        {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio314590);

            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        // Activity.getPreferences is this screen's private preference file, the same one
        // saveListState writes.
        final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null)
        {
            int listIndex = pref.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        if (this.startProgressWhenReady && (this.playlist != null) && (this.audioService != null))
        {
            boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() ||
                (this.audioService.isPaused() && !isSame))
            {
                playTrack(0);
            }
            this.startProgressWhenReady = false;
        }
    }

    /**
     * Called from onPause and before a refresh. Stores the first fully visible row, or 0 when none
     * is, as with an empty list or a row taller than the screen, plus the playback state name and
     * current index. commit writes synchronously, so the values are stored before the method
     * returns.
     */
    private void saveListState()
    {
        if (this.layoutManager == null)
            return;

        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (this.playlist != null)
                {
                    editor.putString("playerState",
                            this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The name stored under PLAYLIST_MODE in the shared audio preference file wins, with
     * SEQUENTIAL as the default when none is stored. valueOf throws IllegalArgumentException for a
     * stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences pref = getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null)
        {
            String modeName = pref.getString("PLAYLIST_MODE",
                                             Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                mode = this.audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same scheme as getShuffleMode, using the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        final SharedPreferences pref = getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null)
        {
            String modeName = pref.getString("REPEAT_MODE",
                                             Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Applies the mode to this screen's list and to the service's list, persists it under
     * PLAYLIST_MODE and shows the message if there is one. Choosing SHUFFLE reshuffles even when
     * shuffle was already on. Options menu selections pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        // After onServiceConnected adopts the service's instance, servicePlaylist and
        // this.playlist can be one object, which the isSameInstance test below detects.
        Playlist servicePlaylist;
        if (this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the same playlist twice.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                ((this.playlist != null) ? !servicePlaylist.isSameInstance(this.playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        final SharedPreferences pref = getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The service gets the mode through its setter and this screen's list through its field. The
     * preference copy is what getRepeatMode reads back, so it decides the next step of the cycle
     * in onClick.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        final SharedPreferences pref = getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Checks only that the service holds this list, not that it is playing. Controls use it to
     * choose between commanding the service and moving the local list, and AudioServiceReceiver
     * ignores every event while it is false.
     */
    private boolean isPlayingPlaylist()
    {
        return (this.audioService != null) &&
               (this.playlist != null) &&
               this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * A missing telephony service counts as capable; only a reported PHONE_TYPE_NONE hides the
     * ringtone entry and makes performSetAudio refuse TYPE_RINGTONE.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
               (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation()
    {
        // The menu item may not have been created yet; in that case the
        // animation is started once the options menu is built.
        if (this.refreshMenuItem != null)
        {
            // The refresh item's expanded action view serves as the running indicator; the flag is
            // cleared because the request has now been applied.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressFlag = false;
        }
        else
        {
            this.startProgressFlag = true;
        }
    }

    /**
     * Clearing the flag as well keeps a later onCreateOptionsMenu from restarting an indicator
     * that was stopped before the menu existed.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.startProgressFlag = false;
    }

    int themeIndex = -1;

    /**
     * From API 23, changing system sounds needs the write-settings grant, checked with
     * Settings.System.canWrite; older releases have no such runtime check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * True for a non-null URI other than the one stored in lastBadStatsUri. lastBadStatsUri holds the URI
     * of the last live stream whose statistics page could not be read (errors -1 and -3 in
     * Audio314590_TrackInfoResultListener).
     */
    private boolean isNotLastBadStatsUri(String uri)
    {
        return (uri != null) && !uri.equals(this.lastBadStatsUri);
    }

    /**
     * Stores the pending request, then explains in a dialog; OK opens the system write-settings
     * screen for this package with request code 50. On return, onActivityResult checks the grant
     * again and continues into checkPermissionAndSet, which handles the storage permission.
     * Cancel, any other button or dismissing clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Dalridex.ML.Savage"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping the service's position.
     * If the service holds some unrelated list, the method returns without touching it. Otherwise
     * the index carried over is the service list's current index when that slot still holds the
     * service's current item, else that item's position in the new list, found by item and then by
     * uri. The playback state is copied as well before the list is handed over.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if ((this.audioService == null) || (newPlaylist == null))
            return;

        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.update();
            if (!servicePlaylist.equals(this.playlist))
            {
                // A service list that is neither this exact object nor the same playlist belongs
                // to something else and is left alone.
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                // Carry the service's current track over to the new playlist.
                int index = servicePlaylist.getCurrentIndex();
                // Example: the service list's index 4 holds the item the service is playing, so
                // the new list gets index 4. Were that index -1 with the playing item at 6 in the
                // new list, 6 would be used; if the item is not found at all, the index stays -1
                // and none is set.
                if ((index == -1) ||
                    !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                {
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null)
                    {
                        index = newPlaylist.indexOf(current);
                        if (index == -1)
                            index = newPlaylist.indexOf(current.uri);
                    }
                    else
                        index = -1;
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The playback state is copied whenever the service had a list, even when index
            // carrying was skipped because it already held this very object.
            newPlaylist.playbackState = this.audioService.getPlaybackState();
        }
        // retryCount is reset to 0 after every hand-over, as at the other setPlaylist call sites.
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.retryCount = 0;
    }

    /**
     * The menu item id carries the track index and the group id the action; onCreateContextMenu
     * adds groups 6, 1, 2, 3 and 4. An id of NO_ID, or an unknown group, is left to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = true;
        int trackIndex = menuItem.getItemId();

        if (trackIndex == View.NO_ID)
            handled = super.onContextItemSelected(menuItem);
        else
        {
            switch (menuItem.getGroupId())
            {
                case 1: // Set ringtone
                {
                    if (!ringtoneEnabled)
                        break;

                    // For groups 1 to 3 the write-settings grant is sought first; with it in place
                    // checkPermissionAndSet continues with the storage permission. Example: row 5,
                    // notification sound, grant held gives checkPermissionAndSet(2, 5).
                    if (canWriteSettings())
                        checkPermissionAndSet(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                    break;
                }

                case 17: // Stop player
                {
                    // Pause and stop act only when the service plays this list and trackIndex is
                    // its current track. retryCount and autoplay are reset before the service is
                    // told.
                    if ((this.audioService != null) && (this.playlist != null))
                    {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(trackIndex))
                        {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(this.audioService.getStopAction(), null,
                                                              this, this.audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case 2: // Set notification sound
                {
                    if (!this.notificationEnabled)
                        break;

                    if (canWriteSettings())
                        checkPermissionAndSet(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                    break;
                }

                case 3: // Set alarm
                {
                    if (!this.alarmEnabled)
                        break;

                    if (canWriteSettings())
                        checkPermissionAndSet(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                    break;
                }

                case 16: // Pause player
                {
                    if ((this.audioService != null) && (this.playlist != null))
                    {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(trackIndex))
                        {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null,
                                                              this, this.audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case 4: // Share current track
                {
                    if (!this.shareEnabled)
                        break;

                    // Sharing builds its text from the row's item through buildNowPlayingText; an
                    // empty result falls back to the app name, and a missing list or item shows an
                    // error toast instead of sharing.
                    Intent share = null;
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ThemeResolver.getAppName(this, this.themeIndex));

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null)
                        startActivity(share);

                    break;
                }

                case 6: // Track info
                {
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            item.type.isLiveStream();
                            // The item is parked in pendingInfoItem; showDialog(3) then runs
                            // onPrepareDialog, which starts the fetch for it.
                            this.pendingInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: // Download and play.
                {
                    if (this.playlist == null)
                        break;

                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item == null)
                        break;

                    // Downloads are refused for items that cannot be downloaded and for live
                    // streams, with no message.
                    if (!item.isDownloadable())
                        break;

                    if (item.type.isLiveStream())
                        break;

                    // A bound cache service takes the request directly. Otherwise a DOWNLOAD
                    // intent starts the service, with AUTOPLAY matching the third download
                    // argument.
                    if (this.audioCacheService != null)
                    {
                        this.audioCacheService.download(item.uri, false, true);
                    }
                    else
                    {
                        Intent intent = new Intent(
                                "com.Dalridex.ML.Savage.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", item.uri);
                        intent.putExtra("com.Dalridex.ML.Savage.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 12: // Download.
                {
                    if (this.playlist == null)
                        break;

                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item == null)
                        break;

                    if (!item.isDownloadable())
                        break;

                    if (item.type.isLiveStream())
                        break;

                    if (this.audioCacheService != null)
                    {
                        this.audioCacheService.download(item.uri, false, false);
                    }
                    else
                    {
                        Intent intent = new Intent(
                                "com.Dalridex.ML.Savage.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", item.uri);
                        intent.putExtra("com.Dalridex.ML.Savage.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    break;
                }

                case 13: // Cancel download.
                {
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (this.playlist == null)
                        break;
                    if (this.audioCacheService == null)
                        break;

                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null)
                        this.audioCacheService.cancelDownload(item.uri);
                    break;
                }

                case 14: // Play item.
                {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: // Play item.
                {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 18: // Reset progress.
                {
                    if ((this.audioService == null) || (this.playlist == null))
                        break;

                    // Progress is reset in two places: the player seeks to 0 when this row is the
                    // service's current track in this list, and the cache's stored progress for
                    // the row's uri becomes 0 when the cache is bound. Either change redraws all
                    // rows.
                    boolean shouldRefresh = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(trackIndex))
                    {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        shouldRefresh = true;
                    }
                    if (this.audioCacheService != null)
                    {
                        String uri = this.playlist.getUri(trackIndex);
                        this.audioCacheService.setProgress(uri, 0);
                        shouldRefresh = true;
                    }
                    if (shouldRefresh)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;
                }

                case 19: // Delete file
                {
                    if (this.playlist == null)
                        break;

                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item == null)
                        break;

                    // Deletion goes straight to the bound cache service, or else starts that
                    // service with a DELETE intent naming the uri.
                    if (this.audioCacheService != null)
                    {
                        this.audioCacheService.deleteCachedFile(item.uri);
                    }
                    else
                    {
                        Intent intent = new Intent(
                                "com.Dalridex.ML.Savage.AudioCache.action.DELETE", null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                    break;
                }

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }

        return handled;
    }

    /**
     * Builds nothing for an index outside the list. The header is the track title, and the entries
     * follow in a fixed order, each hidden by its feature switch and each carrying the track index
     * as item id for onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int itemIndex)
    {
        if (this.playlist == null)
            return;
        if (!this.playlist.isValidIndex(itemIndex))
            return;

        AudioItem item = this.playlist.getItem(itemIndex);
        if (item != null)
            contextMenu.setHeaderTitle(item.title);
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (item != null)
            contextMenu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);

        if (this.ringtoneEnabled && isPhoneCapable())  // Can't set a ringtone without a phone.
            contextMenu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (this.notificationEnabled)
            contextMenu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (this.alarmEnabled)
            contextMenu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (this.shareEnabled)
            contextMenu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public void onItemClick(int itemIndex)
    {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (itemIndex >= 0)
        {
            playTrack(itemIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view)
    {
        // A null view maps to NO_ID, which matches none of the branches below.
        int id = View.NO_ID;
        if (view != null)
            id = view.getId();

        if (id == R.id.play)
        {
            // Play first makes the service use this list, then asks it to play the list's current
            // index, or 0 without a list. Before the service connects, the button does nothing.
            if (this.audioService != null)
            {
                audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                int index = 0;
                if (this.playlist != null)
                    index = this.playlist.getCurrentIndex();
                intent.putExtra("com.Dalridex.ML.Savage.extra.TRACK_INDEX", index);
                intent.putExtra("com.Dalridex.ML.Savage.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (this.audioService != null)
            {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this list it moves the track itself; otherwise only the local
            // cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
            }
            else if (this.playlist != null)
            {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
            }
            else if (this.playlist != null)
            {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing
            // each step in a toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Reacts to the manager service's broadcasts about this screen's playlist. It is registered in
     * onStart and unregistered in onStop, so results that come while stopped are not seen here;
     * onRestart consults the stored status instead.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the list is replaced: true when the service exists and either has
                // no list or holds the old one. Example: a service playing another screen's list
                // gives false, so that list is not replaced below.
                boolean serviceInitialized = true;
                if ((Audio314590.this.audioService == null) ||
                    ((Audio314590.this.audioService.getPlaylist() != null) &&
                     !Audio314590.this.audioService.getPlaylist().isSameAs(Audio314590.this.playlist)))
                    serviceInitialized = false;

                // Modes come from preferences, so the user's current choice overrides whatever the
                // loaded list carried.
                Playlist.RepeatMode oldRepeatMode = Audio314590.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio314590.this.getShuffleMode();
                Playlist newPlaylist = Audio314590_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio314590.this.playlist = newPlaylist;
                    Audio314590.this.playlist.repeatMode = oldRepeatMode;
                    Audio314590.this.playlist.shuffleMode = oldShuffleMode;

                    Audio314590.this.updateServicePlaylist(Audio314590.this.playlist);

                    Audio314590.this.refreshList();
                    Audio314590.this.updateShuffleIndicator(Audio314590.this.getShuffleMode());
                    Audio314590.this.updateRepeatIndicator(Audio314590.this.getRepeatMode());

                    // The loaded list is written back through the manager before the service is
                    // updated.
                    Audio314590.this.savePlaylist();
                    if (serviceInitialized)
                    {
                        Audio314590.this.audioService.setPlaylist(Audio314590.this.playlist);
                        Audio314590.this.audioService.retryCount = 0;
                    }

                    Audio314590.this.updateSeekBar();
                    // A paused service playing this list gets the blinking time label back.
                    if ((Audio314590.this.audioService != null) && Audio314590.this.isPlayingPlaylist())
                    {
                        AudioService.PlaybackState state = Audio314590.this.audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (Audio314590.this.blinker != null)
                                Audio314590.this.blinker.start();
                        }
                    }
                }
            }
            else if ("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceInitialized = true;
                if ((Audio314590.this.audioService == null) ||
                    ((Audio314590.this.audioService.getPlaylist() != null) &&
                     !Audio314590.this.audioService.getPlaylist().isSameAs(Audio314590.this.playlist)))
                    serviceInitialized = false;

                Playlist.RepeatMode oldRepeatMode = Audio314590.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio314590.this.getShuffleMode();
                Playlist newPlaylist = Audio314590_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio314590.this.playlist = newPlaylist;
                    Audio314590.this.playlist.repeatMode = oldRepeatMode;
                    Audio314590.this.playlist.shuffleMode = oldShuffleMode;

                    Audio314590.this.updateServicePlaylist(Audio314590.this.playlist);

                    Audio314590.this.refreshList();
                    Audio314590.this.updateShuffleIndicator(Audio314590.this.getShuffleMode());
                    Audio314590.this.updateRepeatIndicator(Audio314590.this.getRepeatMode());

                    if (serviceInitialized)
                    {
                        Audio314590.this.audioService.setPlaylist(Audio314590.this.playlist);
                        Audio314590.this.audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager had no list to offer.
                Audio314590.this.stopRefreshAnimation();
            }
            else if ("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name becomes a PlaylistStatus through valueOf, which throws for a
                // name that is not a constant; only ERROR_EXPANDING needs action, which is
                // stopping the spinner.
                String statusValue = intent.getStringExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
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

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.Dalridex.ML.Savage.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the control bar and the rows. It is registered in onStart
     * for state, text, position, track and error actions, and unregistered in onStop.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                // Only react while this activity's playlist is playing.
            }
            else if ("com.Dalridex.ML.Savage.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = intent.getStringExtra("com.Dalridex.ML.Savage.extra.STATE");
                intent.getIntExtra("com.Dalridex.ML.Savage.extra.PLAYER_TYPE", 0);

                // The state name is converted with valueOf, which throws for a null or unknown
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state)
                {
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again here before
                        // resetting.
                        if (Audio314590.this.seekBar == null)
                            Audio314590.this.seekBar = findViewById(R.id.seekbar);
                        if (Audio314590.this.seekBar != null)
                            Audio314590.this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (Audio314590.this.blinker != null)
                        {
                            if (Audio314590.this.currentTimeView != null)
                            {
                                Audio314590.this.blinker.stop();
                                Audio314590.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked on stop unless it already reads the no-track text.
                        if (Audio314590.this.statusText != null)
                        {
                            if (!Audio314590.this.statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // The title shows the service's now-playing text as soon as preparation
                        // starts, and the bar and label go back to zero.
                        if (Audio314590.this.audioService != null)
                            setTrackTitle(Audio314590.this.audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (Audio314590.this.blinker != null)
                        {
                            if (Audio314590.this.currentTimeView != null)
                            {
                                Audio314590.this.blinker.stop();
                                Audio314590.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (Audio314590.this.seekBar != null)
                            Audio314590.this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing re-reads duration and position and restarts the progress poll
                        // through updateSeekBar.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (Audio314590.this.blinker != null)
                        {
                            if (Audio314590.this.currentTimeView != null)
                            {
                                Audio314590.this.blinker.stop();
                                Audio314590.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused is the only state that starts the blinker; Stopped, Preparing and
                        // Playing all stop it and force the time view visible.
                        updatePlayPauseButtons(false);
                        if (Audio314590.this.blinker != null)
                            Audio314590.this.blinker.start();
                        break;
                    default:
                        break;
                }

                // Redraw the list so the playing item is shown correctly.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.Dalridex.ML.Savage.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio314590.this.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.Dalridex.ML.Savage.extra.SEEK_POSITION", 0);
                    Audio314590.this.seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.Dalridex.ML.Savage.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Example: an empty text becomes the no-track string. A non-empty text arriving
                // while the service is Stopped becomes "" when the title shows something other
                // than no-track, and stays as sent otherwise.
                String text = intent.getStringExtra("com.Dalridex.ML.Savage.extra.NOW_PLAYING_TEXT");

                // If the player has stopped, only the default title is shown.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if ((Audio314590.this.audioService != null) &&
                        (Audio314590.this.audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped))
                {
                    if ((Audio314590.this.statusText != null) &&
                            !Audio314590.this.statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.Dalridex.ML.Savage.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.Dalridex.ML.Savage.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title, and through setTrackTitle also statusText,
                // so it is saved with the instance state.
                String message = intent.getStringExtra("com.Dalridex.ML.Savage.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Re-finds the bar on each call, since onStop drops it. The bar is enabled only while the
     * service holds this list. With a current track the maximum becomes the duration, position and
     * labels are refreshed and the poll starts if playing. A title is pushed only when
     * trackTitleView is null, which playTrack arranges after starting a track.
     */
    private void updateSeekBar()
    {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if ((this.audioService == null) || !isPlayingPlaylist())
                this.seekBar.setEnabled(false);
            else
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(this.audioService.getNowPlayingText());

                    int position = this.audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    // A duration of -1 means unknown, so the total label reads 0:00.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // Attached afresh on each call. User drags seek the service only when it plays
                // this list, while the label follows the thumb either way; programmatic updates
                // arrive with fromUser false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (Audio314590.this.audioService != null))
                        {
                            if (isPlayingPlaylist())
                                Audio314590.this.audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Brings the cache service's per-item flags in line with the files on disk and with the
     * player's state, off the UI thread. The activity field must be set before execute, as
     * cacheConnection does. The Boolean result tells whether any entry changed, and onPostExecute
     * then redraws the rows. Both loops check isCancelled between items, so onStop's cancel ends
     * them early.
     */
    final class CacheStateTask
            extends AsyncTask
    {
        Audio314590 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;

            // Nothing to sync without a list or a cache service; false means no redraw.
            if ((activity.playlist == null) || (activity.audioCacheService == null))
                return Boolean.valueOf(updated);

            // Both settings are read once per run, so a change during a run takes effect on the
            // next connection.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
                boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem;
                // When the service plays some other list, rows are compared against
                // AudioItem.empty() instead, so no row counts as current.
                if (isSame)
                    currentItem = activity.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();

                int count = activity.playlist.size();
                for (int i = 0; (i < count) && !isCancelled(); i++)
                {
                    AudioItem anItem = activity.playlist.getItem(i);
                    if (anItem == null)
                        continue;
                    String uri = anItem.uri;
                    boolean currentIsSame = anItem.isSameAs(currentItem);
                    if (activity.audioCacheService.hasItem(uri))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // Example: a saved item whose file is missing at getPath(uri) has its
                        // saved flag cleared and sets updated, so the rows redraw afterwards.
                        if (cacheItem.saved)
                        {
                            boolean fileExists = false;
                            // With isCacheEnabled off the file is never looked at, so every saved
                            // flag is cleared. With it on, a flag is cleared only when no file
                            // exists at the cache path.
                            if (cacheEnabled && (activity.audioCacheService != null) &&
                                (uri != null) && (uri.length() > 0))
                            {
                                String path = activity.audioCacheService.getPath(uri);
                                if (new File(path).exists())
                                    fileExists = true;
                            }
                            if (!fileExists)
                            {
                                updated = true;
                                activity.audioCacheService.setSaved(uri, false);
                            }
                        }

                        // A QUEUED entry is resumed only with auto-download on, and only for a
                        // downloadable, non-live item. A PLAYING or STREAMING entry is reset to
                        // STOPPED unless the service plays this list with this item as its current
                        // one.
                        CacheItem.CacheState state = cacheItem.state;
                        if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                        {
                            // Resume a queued download.
                            if (anItem.isDownloadable() && !anItem.type.isLiveStream())
                                activity.audioCacheService.download(anItem.uri, false, false);
                        }
                        else if ((state == CacheItem.CacheState.PLAYING) ||
                                 (state == CacheItem.CacheState.STREAMING))
                        {
                            // Make sure the cache state is consistent.
                            if (!isSame || !currentIsSame)
                            {
                                updated = true;
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                            }
                        }
                    }

                    // Detect if the current track is playing or paused.
                    if (isSame && currentIsSame)
                    {
                        // The current item then gets STREAMING or PLAYING according to the
                        // service's streaming flag, or PAUSED when paused; any other state leaves
                        // its entry unchanged.
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                updated = true;
                                activity.audioCacheService.setStatus(
                                        uri, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                updated = true;
                                activity.audioCacheService.setStatus(
                                        uri, CacheItem.CacheState.PLAYING);
                            }
                        }
                        else if (activity.audioService.isPaused())
                        {
                            updated = true;
                            activity.audioCacheService.setStatus(
                                    uri, CacheItem.CacheState.PAUSED);
                        }
                    }
                }
            }
            else
            {
                // Without the audio service, only the saved flags need checking.
                int count = activity.playlist.size();
                for (int i = 0; (i < count) && !isCancelled(); i++)
                {
                    AudioItem anItem = activity.playlist.getItem(i);
                    if (anItem == null)
                        continue;
                    String uri = anItem.uri;
                    if (activity.audioCacheService.hasItem(uri))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        if (cacheItem.saved)
                        {
                            boolean fileExists = false;
                            if (cacheEnabled && (activity.audioCacheService != null) &&
                                (uri != null) && (uri.length() > 0))
                            {
                                String path = activity.audioCacheService.getPath(uri);
                                if (new File(path).exists())
                                    fileExists = true;
                            }
                            if (!fileExists)
                            {
                                updated = true;
                                activity.audioCacheService.setSaved(uri, false);
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = ((Boolean) result).booleanValue();

            // A cancelled task must not refresh the adapter.
            if (!isCancelled() && updated && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * On connect, takes the service from the binder, refreshes the bar and restarts the blinker if
     * paused. It then reconciles lists: an empty service receives this list without autoplay, a
     * service holding the same list has its instance adopted here and in the adapter, and a
     * service playing a different list is left alone. Indicators are refreshed from preferences
     * last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            Audio314590.this.audioService = (AudioService) binder.serviceReference.get();
            Audio314590.this.serviceBound = true;

            // Make sure the progress bar is showing the current state.
            updateSeekBar();
            AudioService.PlaybackState state = Audio314590.this.audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused)
            {
                if (Audio314590.this.blinker != null)
                    Audio314590.this.blinker.start();
            }

            if ((Audio314590.this.playlist != null) && (Audio314590.this.audioService != null))
            {
                Playlist servicePlaylist = Audio314590.this.audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    Audio314590.this.audioService.setPlaylist(Audio314590.this.playlist);
                    // Tell the service not to start playing.
                    Audio314590.this.audioService.retryCount = 0;
                    Audio314590.this.audioService.setAutoPlay(false);
                }
                else
                {
                    if (Audio314590.this.playlist.isSameAs(servicePlaylist))
                    {
                        // The service is already playing the same playlist,
                        // so take over its state.
                        Audio314590.this.playlist = servicePlaylist;
                        Audio314590.this.audioService.retryCount = 0;
                        Audio314590.this.audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio314590.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (Audio314590.this.startProgressWhenReady)
                {
                    playTrack(0);
                    Audio314590.this.startProgressWhenReady = false;
                }
            }

            updateShuffleIndicator(Audio314590.this.getShuffleMode());
            updateRepeatIndicator(Audio314590.this.getRepeatMode());
        }

        // Only the flag changes; audioService keeps its reference until onDestroy.
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio314590.this.serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at this screen's cache file and starts a
     * CacheStateTask; on disconnect, drops the reference so cache actions fall back to intents or
     * are skipped.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            Audio314590.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            Audio314590.this.cacheServiceBound = true;
            Audio314590.this.audioCacheService.requestFile("Audio314590_cache.dat");
            // Sync the rows' cache state with the service.
            Audio314590.this.cacheStateTask = new CacheStateTask();
            Audio314590.this.cacheStateTask.activity = Audio314590.this;
            Audio314590.this.cacheStateTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name)
        {
            Audio314590.this.cacheServiceBound = false;
            Audio314590.this.audioCacheService = null;
        }
    };

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int bodyColor)
    {
        // -1 means no swatch color, in which case the control bar keeps its background. bodyColor
        // is passed on, and -1 there selects theme defaults in applyThemeColors.
        if (barColor != -1)
        {
            this.trackColor = barColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(trackColor);
        }
        applyThemeColors(bodyColor);
    }

    private void setCurrentTimeText(String time)
    {
        // The time and title setters look their view up lazily and do nothing when the layout
        // lacks it.
        if (this.currentTimeView == null)
            this.currentTimeView = findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(time);
    }

    private void setTrackTitle(String title)
    {
        // statusText records the last title for saving and for the no-track comparisons in
        // AudioServiceReceiver, even when no title view exists.
        statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    /**
     * When both buttons exist, exactly one is visible: pause only while playing with the service
     * holding this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean shouldShowPause = false;

        if (isPlaying && isPlayingPlaylist())
            shouldShowPause = true;

        if (this.playButton == null)
            this.playButton = findViewById(R.id.play);
        if (this.playButton != null)
        {
            if (shouldShowPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
            if (shouldShowPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE only recolors the current icon with toolbarColor; SEQUENTIAL and any other mode
     * restore the shuffle icon in secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in secondaryColor; ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in toolbarColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton =
                findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise successive messages update the one reused toast
     * instead of creating new ones.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (this.toast == null)
            {
                // One toast is reused; its text is replaced before each show().
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Picks toolbarColor from the swatch, or from the toolbar theme's control color when
     * swatchColor is -1; without a toolbar theme the previous value stays. secondaryColor is the
     * theme's inactive variant of it, or the same color. Play, pause, skip, title and time widgets
     * get toolbarColor, while shuffle and repeat start in secondaryColor until their indicator
     * methods recolor them.
     */
    private void applyThemeColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            // Use a default color for the toolbar.
            int toolbarThemeResId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                this.toolbarColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else
        {
            this.toolbarColor = swatchColor;
        }

        // Determine the secondary color, which is used for elements that are
        // displayed over the body (and NOT over the toolbar).
        this.secondaryColor = this.toolbarColor;
        int toolbarThemeResId = ThemeUtils.getResourceAttribute(
                this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            this.secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId), this.toolbarColor);
        }

        // Set initial icon colors and text colors.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.toolbarColor);
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(this.toolbarColor);

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(this.toolbarColor);
    }

    /**
     * Example: title Intro, artist Band, album Live and no year gives "Intro (Band, Live)",
     * followed by a space and the uri when the item has a shareable url. Without a title only the
     * uri is used, or an empty text. Every result, including the empty one, goes through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            nowPlaying = item.title;
            if ((nowPlaying != null) && (nowPlaying.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";
                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                            nowPlaying += ", " + album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasYear)
                        nowPlaying += year;
                    nowPlaying += ")";
                }

                if (item.hasShareableUrl())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    nowPlaying = item.uri;
                else
                    nowPlaying = "";
            }
        }

        // Pretty up the now playing text.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets the list's current index first, so the adapter and service see it, then reads the item
     * through the adapter; a null item, as for a bad index, or a missing service stops here. The
     * service gets this list without autoplay and a PLAY intent for the index. trackTitleView is
     * nulled so the next updateSeekBar pushes the new now-playing text.
     */
    private void playTrack(int trackIndex)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }

        if (item != null)
        {
            if (this.audioService != null)
            {
                audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                this.audioService.setAutoPlay(false);

                Intent intent = new Intent(this.audioService.getPlayAction(),
                        null, this, this.audioService.getClass());
                intent.putExtra("com.Dalridex.ML.Savage.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                this.trackTitleView = null;
                // If the binding was lost, it is requested again with the same intent, and
                // onServiceConnected then refreshes the bar.
                if (!serviceBound)
                {
                    this.serviceStarted = true;
                    bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // Already bound, so start the progress updater directly.
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
        // resultCode is not relied on; the grant is re-checked instead, and a still-pending
        // request continues with the storage step.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((this.pendingRequestCode != -1) &&
                    (this.pendingPosition != -1))
                    checkPermissionAndSet(this.pendingRequestCode, this.pendingPosition);
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }

        // Every request code, 50 included, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the ones checkPermissionAndSet uses. An empty grantResults, as for an
        // interrupted request, counts as denied. Example: code 3 granted with pendingPosition 8
        // gives performSetAudio(8, TYPE_ALARM).
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    performSetAudio(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    performSetAudio(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    performSetAudio(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared for every code, granted or not.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        // The same listener serves both buttons, so callers switch on which; back or an outside
        // touch reaches onCancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * trackIndex is a playlist index; an invalid one gives the could-not-get-item toast. External storage
     * must be mounted. Live streams are refused for every type, and the ringtone type is refused
     * on devices without a phone. Otherwise the item, the playlist folder and the type are sent to
     * SetRingtoneService.
     */
    private void performSetAudio(int trackIndex, int ringtoneType)
    {
        // Checks run in order: mounted storage, a playlist, a valid item, then the live-stream and
        // phone tests, each failure ending in its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (this.playlist != null)
            {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex))
                    item = this.playlist.getItem(trackIndex);
                else
                    item = null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.Dalridex.ML.Savage.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.Dalridex.ML.Savage.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending; onCreate treats its presence as a fetch
        // interrupted by recreation.
        if(pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadStatsUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        if (this.showingTrackInfo && (this.trackInfoView != null))
        {
            // Remember what the user had scrolled to.
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressFlag);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause keeps the scroll row that refreshList restores current.
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio314590_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (this.cacheStateTask != null)
        {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }

        // The cache service is bound in every onStart, so it is unbound here without a check.
        unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        this.audioCacheService = null;

        // A binding is undone once asked for, connected or not. serviceStarted is cleared together
        // with serviceBound so the next onStart binds again.
        if (this.serviceBound || this.serviceStarted)
        {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        // Receivers are unregistered and their fields nulled, so onStart registers fresh ones.
        if (this.audioServiceReceiver != null)
        {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Don't keep old references to views.
        this.trackTitleView = null;
        this.seekBar = null;
        // The indicator flag is cleared along with the spinner, so a menu rebuilt after restart
        // starts without one unless a new request comes.
        stopRefreshAnimation();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        this.streamType = PodcastPreferences.getStreamType(this);

        // The audio service is bound once per start with a START intent, unless a binding is
        // already connected or requested.
        if (!this.serviceBound && !this.serviceStarted)
        {
            this.serviceStarted = true;
            Intent serviceIntent = new Intent("com.Dalridex.ML.Savage.audio.action.START", null,
                                              this, AudioService.class);
            serviceIntent.putExtra("com.Dalridex.ML.Savage.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service; onStop unbinds.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Register broadcast receiver from audio service
        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Dalridex.ML.Savage.broadcast.STATE_CHANGED");
            filter.addAction("com.Dalridex.ML.Savage.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Dalridex.ML.Savage.broadcast.POSITION_CHANGED");
            filter.addAction("com.Dalridex.ML.Savage.broadcast.TRACK_CHANGED");
            filter.addAction("com.Dalridex.ML.Savage.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                registerReceiver(this.audioServiceReceiver, filter);
        }

        // Register broadcast receiver from set ringtone service
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Dalridex.ML.Savage.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                registerReceiver(this.setRingtoneReceiver, filter);
        }

        // Register broadcast receiver from playlist manager service
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                registerReceiver(this.playlistManagerReceiver, filter);
        }

        // This is necessary to hook up the progressUpdater.
        updateSeekBar();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu is shown; SEQUENTIAL maps to the off entry and any other shuffle mode to on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                MenuItem matchingItem = subMenu.findItem(id);
                if (matchingItem != null)
                {
                    matchingItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(mode)
                {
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

                MenuItem matchingItem = subMenu.findItem(id);
                if (matchingItem != null)
                {
                    matchingItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean superCalled = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh action is needed; a spinner requested
        // earlier is started now that the item exists.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressFlag)
                startRefreshAnimation();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, superCalled);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists react: a stored EXPANDED status expands again, SAVED reloads with
        // a one-day max age, and any other status does nothing.
        if (this.playlistExpandable)
        {
            AdManager.onRestart();

            PlaylistStatus status =
                    Audio314590_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        int id = menuItem.getItemId();
        switch (id)
        {
            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll row first, so the list returns to it after expansion.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shuffle choices leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only with a list present; otherwise they fall through to
                // the base class.
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                String text = "";
                // With a current track, the text is the service's now-playing text, unless empty
                // or the no-track string, plus the uri when shareable. Otherwise the list's
                // current item is used, and an empty text falls back to the app name.
                if ((this.audioService != null) && this.audioService.hasCurrentTrack())
                {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item = this.audioService.getCurrentItem();
                    if ((item != null) && item.hasShareableUrl())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += item.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != View.NO_ID))
                {
                    // Share the selected track even if it isn't playing yet.
                    AudioItem item = this.playlist.getCurrentItem();
                    text = buildNowPlayingText(item);
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeIndex));

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields. Each of the artist, album, year, stats and
        // description sections, heading and divider included, is shown only when its text is
        // non-empty, and the title falls back to a no-title string.
        if (id == 2)
        {
            if (this.showingTrackInfo && (this.trackInfoView != null))
            {
                TextView title = this.trackInfoView.findViewById(
                        R.id.title_text);
                if (title != null)
                {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                        title.setText(this.trackInfoTitle);
                    else
                        title.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(
                        R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(
                        R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = this.trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(
                        R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(
                        R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = this.trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(
                        R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(
                        R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = this.trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descHeading = this.trackInfoView.findViewById(
                        R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(
                        R.id.description_line);
                TextView descText = this.trackInfoView.findViewById(
                        R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (descHeading != null)
                        descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);
                    if (descText != null)
                    {
                        descText.setText(this.trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog is laid out; it is
                        // restored only when a description is shown.
                        final ScrollView scrollView =
                                this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descHeading != null)
                        descHeading.setVisibility(View.GONE);
                    if (descLine != null)
                        descLine.setVisibility(View.GONE);
                    if (descText != null)
                        descText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 is the progress dialog; preparing it starts the fetch for pendingInfoItem,
            // so each showDialog(3) begins a new request.
            final AudioItem item = this.pendingInfoItem;
            if (item != null)
            {
                // A live stream whose statistics page failed last time goes straight to the dialog
                // with empty stats instead of fetching again.
                if (item.type.isLiveStream())
                {
                    // Live streams report their Shoutcast statistics.
                    if (isNotLastBadStatsUri(item.uri))
                    {
                        this.pendingInfoItem = item;
                        HttpTrackInfoTask.TrackInfoListener listener = new Audio314590_TrackInfoResultListener(this, item);
                        HttpTrackInfoTask httpTask = new HttpTrackInfoTask(listener);
                        this.infoTask = httpTask;
                        httpTask.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastStats.empty());
                    }
                }
                else
                {
                    this.pendingInfoItem = item;
                    TrackMetadataListener listener = new Audio314590_TrackMetadataCallback(this, item);
                    // Asset files are opened here and handed over as a file descriptor.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.infoTask = assetTask;
                        try
                        {
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "x" with uri "a.mp3" opens "x/a.mp3". A list still loading
                            // after a restore takes the asset folder.
                            String filename = item.uri;
                            String folder = (this.playlist != null ? this.playlist.folder : Playlist.ASSET_FOLDER);
                            if ((folder != null) && !"".equals(folder))
                                filename = folder + "/" + filename;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch clears the request and posts
                            // Audio314590_ShowTrackInfoRunnable for the item.
                            assetTask.execute(getAssets().openFd(filename));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingInfoItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio314590_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Items that are not assets are read by StreamTrackInfoTask from their
                        // uri.
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        this.infoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending item the progress dialog is removed and the failure is
                // reported.
                if (uiHandler != null)
                {
                    uiHandler.post(new Audio314590_UnableTrackInfoRunnable(this));
                }
            }
        }
    }

    // Clears the pending request and shows the info dialog on the UI thread.
    void showTrackInfo(final AudioItem item, final ShoutcastStats stats)
    {
        // The fields are cleared at once, while the dialog changes happen in the posted runnable
        // on the UI thread; dropping dialog 3 there means the next request builds a new progress
        // dialog.
        this.infoTask = null;
        this.pendingInfoItem = null;

        if (this.uiHandler != null)
        {
            this.uiHandler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);    // Remove dialog from state list.
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBadStatsUri(item.uri);
                }
            });
        }
    }

    /**
     * Once the progress dialog is removed: the request is no longer pending.
     */
    void clearTrackInfoRequest()
    {
        this.infoTask = null;
        this.pendingInfoItem = null;
    }

    /**
     * Once the fields are filled: the dialog shows them from the top.
     */
    void resetTrackInfoScroll()
    {
        this.trackInfoScrollY = 0;
    }

    /**
     * Before the dialog shows: an earlier info dialog is dropped, so the new one
     * is built afresh.
     */
    void dismissTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * Without stats the title is the item title and the Shoutcast section is empty. With stats, a
     * non-empty song title follows the title after a blank line. The Shoutcast block then
     * has five lines: online or offline, current and unique listeners, peak, maximum and
     * bitrate. Artist, album and year are always cleared, so their sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastStats stats)
    {
        // The empty stats are recognised by identity, so only the instance returned by
        // ShoutcastStats.empty() counts as having no stats.
        if ((stats == null) || (stats == ShoutcastStats.empty()))
        {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        else
        {
            String newline = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0)
            {
                this.trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
            }
            else
                this.trackInfoTitle = item.title;

            // Construct a descriptive block of text.
            String shoutcast;
            // Example: online nonzero, 12 current and 10 unique listeners, peak 30, maximum 100
            // and some bitrate give five lines: the online text, then the listeners, peak, maximum
            // and bitrate strings in that order.
            if (stats.online != 0)
                shoutcast = getString(R.string.metadata_status_online);
            else
                shoutcast = getString(R.string.metadata_status_offline);

            shoutcast = shoutcast + newline + getString(
                    R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners);

            shoutcast = shoutcast + newline + getString(
                    R.string.metadata_peak_listeners, stats.peakListeners);

            shoutcast = shoutcast + newline + getString(
                    R.string.metadata_max_listeners, stats.maxListeners);

            shoutcast = shoutcast + newline + getString(
                    R.string.metadata_bitrate, stats.bitrate);

            this.trackInfoShoutcast = shoutcast;
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Dialog 2 inflates a new info view each time it is created; OK and cancel clear
        // showingTrackInfo, so a later save no longer records it as showing. Dialog 3 is an
        // indeterminate progress dialog.
        switch (id)
        {
            case 2:
            {
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Audio314590.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio314590.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(
                        R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task, clears the request and
                // removes the dialog, so the next request creates a fresh one; with no task,
                // cancelling just closes it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (Audio314590.this.infoTask != null)
                        {
                            Audio314590.this.infoTask.cancel(true);
                            Audio314590.this.infoTask = null;
                            Audio314590.this.pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The running info task is cancelled and the pending item cleared before the references
        // go.
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;

        // Drop reference, so we don't leak.
        this.audioService = null;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
