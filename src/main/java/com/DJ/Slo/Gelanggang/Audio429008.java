/*
 * Runs a playlist screen that lists audio tracks, drives a bound playback service and a bound
 * download-cache service, and mirrors their state in on-screen controls. onCreate either builds
 * the list directly from resource arrays or, for an expandable list, asks a separate playlist
 * manager service to load a saved copy. The manager answers with local broadcasts, and
 * PlaylistManagerReceiver turns each answer into a new playlist, a list refresh and a playback
 * sync. onStart binds both services and registers four local broadcast receivers, and onStop
 * undoes each of those steps. Play, pause, seek, shuffle and repeat go to the service as intents
 * or direct calls, with shuffle and repeat stored in shared preferences. Context menu entries
 * cover downloads, track info dialogs and setting a track as a system sound, gated by storage and
 * settings permissions.
 */
package com.DJ.Slo.Gelanggang;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio429008 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Starts at -1 and is replaced in onCreate by AccentColors.getDefault. The share actions later
     * pass it to AccentColors.getName to build fallback text when no track text can be formed.
     */
    int appNameRes = -1;
    /**
     * Each of these three codes serves twice. It is a context menu group id, which
     * populateContextMenu adds and onContextItemSelected switches on. It is also a storage
     * permission request code, which lets onRequestPermissionsResult tell which kind of system
     * sound to set.
     */
    private static final int permissionRC_RINGTONE = 1;
    private static final int permissionRC_NOTIFICATION_SOUND = 2;
    private static final int permissionRC_ALARM_SOUND = 3;
    /**
     * Ids passed to showDialog. onCreateDialog builds the dialog for each id, and onPrepareDialog
     * fills it or, for the progress dialog, starts the fetch.
     */
    private static final int dialogId_trackInfo = 2;
    private static final int dialogId_progressTrackInfo = 3;
    /**
     * Request code for the system write-settings screen, opened by requestWriteSettingsPermission.
     * onActivityResult recognises the return from that screen by this code.
     */
    private static final int rcSystemWriteSettingsPermissionForRingtone = 50;
    /**
     * Together with pendingTrackIndex, this holds a system-sound request while the asynchronous
     * permission dialogs run. The value -1 means no request is pending, and every path that ends
     * the flow resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The item whose track info is being fetched. It is saved under "GettingTrackInfo", so a
     * recreated activity counts the fetch as interrupted track info. It is cleared when
     * showTrackInfo runs, when the fetch is cancelled and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running track info fetch. The progress dialog's cancel listener and onDestroy cancel it
     * through this reference.
     */
    BackgroundTask trackInfoTask;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a new message replaces the shown text instead
     * of stacking another toast.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    protected RecyclerView recyclerView;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called. onStop unbinds when either is set, because a bind may have been
     * issued whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Stays null until the first connection. Almost every control path checks it before use.
     */
    private AudioService audioService;
    /**
     * cacheBound and cacheService are set when the cache service connects. The disconnect callback
     * clears only the flag and cacheMonitor.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheBinding cacheMonitor;
    /**
     * The activity's playlist. It starts null for an expandable list and is replaced by the
     * service's matching instance in onServiceConnected, or by the manager's loaded copy in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * The visibility the blink runnable applies on its next tick. The flag flips after each
     * application.
     */
    private boolean blinkVisible = false;
    private int toolbarSwatch;
    /**
     * When true, track 0 starts once both the service and a playlist are available, through
     * onServiceConnected or refreshList. Both places clear it after use.
     */
    private boolean playFirstPending;
    /**
     * Whether the track list can be expanded by the playlist manager. Onstart, onRestart and
     * onStop use it to decide whether to load, reload or save through the manager. It is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item whose action view acts as a spinner. It is null before the menu exists
     * and when onCreateOptionsMenu removes the item.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. Expandable playlists set it, and it is
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * These flags gate the matching context menu and options menu entries. Each handler re-checks
     * its flag before acting.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;
    /**
     * Each receiver field is non-null only while its receiver is registered. onStart checks it to
     * avoid a second registration, and onStop nulls it after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The text views are looked up lazily and then cached. onStop drops trackTitleView and seekBar
     * so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text put in the track title, recorded even when the view is missing. It is saved
     * and restored so the title survives recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Created when the activity is constructed, so it posts to the main thread. Track info results
     * are delivered through it.
     */
    private final Handler handler = new Handler();
    /**
     * Shared by every instance of this screen. isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    private int displayRotation = -1;
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState saves it.
     */
    boolean showingTrackInfo;
    /**
     * The text shown in the track info dialog. showTrackInfo fills these fields, onPrepareDialog
     * reads them, and they are saved so a recreated dialog shows the same content and scroll
     * position.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Last address whose metadata fetch failed. isNewBadUrl uses it to skip refetching, and it is
     * saved across recreation.
     */
    volatile String lastBadUrl;
    /**
     * All receivers in this class are registered with this local broadcast manager, so they only
     * see broadcasts sent within the app.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * The cache reconciliation task started when the cache service connects. onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged. darkSwatch goes to
     * applyThemeColors even when it is -1, and in that case the toolbar theme's colour is used
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int darkSwatch) {
        if (toolbarSwatch != -1) {
            this.toolbarSwatch = toolbarSwatch;
            LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyThemeColors(darkSwatch);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio429008_activity_title); }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * The order of steps matters here. The control stub must be inflated before the buttons are
     * looked up, and the RecyclerView needs its layout manager before refreshList can attach an
     * adapter. Saved state is read before the playlist branch, because the restored track info
     * flags decide how old a saved playlist may be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio429008_activity_title);

        // Inflating the stub replaces it with the music control layout. If inflation yields
        // nothing, the stub is hidden so it takes no space.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps the id from its own layout file instead of
            // taking the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControl = musicControlsStub.inflate();
            if (musicControl == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is wired to onClick only if the layout contains it. The play and pause
        // fields are reused if already set.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The layout must contain this view. It is dereferenced without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, on the first onCreate.
        if (appNameRes == -1) appNameRes = AccentColors.getDefault(this);
        boolean hadTrackInfo = false;
        // Every key read here is written by onSaveInstanceState, so the two methods must agree on
        // key names.
        if (savedInstanceState != null) {
            // Determine whether we were previously displaying the track info dialog, or were
            // still loading it
            hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hadTrackInfo;
            // Restores the address of the last failed metadata fetch, so isNewBadUrl keeps
            // skipping it after recreation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was still running. It counts as track info to
            // restore even if the dialog was not yet showing.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadTrackInfo = true;
            }
            // Also get the info for the dialog, in case the dialog needs to be restored
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Pushing the restored text through setTrackTitle sets both the field and the title
            // view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags feed onCreateOptionsMenu, which decides whether to keep the refresh item
            // and start its spinner immediately.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An autoPlayTrack of -1 means no track is requested. It is acted on once the service and
        // playlist are both ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared so that only an explicit auto-play request can start playback on this creation.
        playFirstPending = false;
        // The manager is asked to load only when it is idle. If it is already loading or
        // expanding, its next broadcast will deliver the playlist anyway.
        if (!Audio429008_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio429008_track_types,
                    R.array.Audio429008_track_files);
            if (playlistExpandable) {
                // Ask the playlist manager to load any previously expanded version of the list
                refreshNeeded = true;
                // Without track info to restore, accept a saved playlist up to 24 hours old
                long maxAge = (!showingTrackInfo && !hadTrackInfo)
                        ? 86400000L
                        : 0L;
                // With track info to restore, the age limit becomes 0. onCreate leaves playlist
                // unset in this branch; the list arrives later through the PLAYLIST_LOADED or
                // PLAYLIST_EXPANDED broadcast handled by PlaylistManagerReceiver.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built right here from the file, title, description and
                // type arrays, using the saved shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio429008/playlist_856943_672437_429008";
                expander = expander.addTracks(this, R.array.Audio429008_track_files,
                        R.array.Audio429008_track_titles, R.array.Audio429008_track_descriptions,
                        R.array.Audio429008_track_types);
                expander.loadType = Playlist.LoadType.AUTOMATIC;
                expander.playbackOrder = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                // The class's full name becomes the playlist id. expandPlaylist uses the same id
                // for the expanded list.
                expander.id = getClass().getName();
                playlist = expander.build();
                // Attaches or updates the adapter and may trigger auto-play if the service is
                // already known.
                refreshList();
            }
        } else {
            // The playlist manager is busy loading or expanding
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio429008_track_types,
                        R.array.Audio429008_track_files);
                refreshNeeded = playlistExpandable;
            }
            // While the manager is expanding, the refresh spinner is shown or deferred until the
            // menu exists.
            if (Audio429008_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout);

        // Records the display rotation when the activity is created.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The initial colours come from the toolbar theme. onToolbarSwatchReady may later repaint
        // with a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is written only when a fetch is
     * running.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Saved even when null. getString then restores null and nothing is skipped.
        outBundle.putString("LastBad7Html", lastBadUrl);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // If we're currently showing the track info dialog, get scroll position within
        // it so we can restore the same position
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog text is saved whether or not the dialog is showing, so a pending fetch can
        // still restore its content.
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", refreshNeeded);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On returning to the screen, an expandable list is refreshed from the manager. EXPANDED
     * triggers a new expansion, SAVED loads the stored copy with a 24-hour limit, and any other
     * status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio429008_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores the list scroll position and playback state each time the screen leaves the
     * foreground, so refreshList can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Marks that the activity is being kept across a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fills the content ad slot again once the delayed ad load completes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each binding and each registration is guarded by its flag or field, so an onStart that
     * follows another without onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a preference change takes effect when the user comes back.
        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.DJ.Slo.Gelanggang.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding the cache service leads to onServiceConnected, which loads the cache records and
        // starts CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each action listed here is handled by AudioServiceReceiver. An action missing from the
        // filter is never delivered.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DJ.Slo.Gelanggang.broadcast.STATE_CHANGED");
            filter.addAction("com.DJ.Slo.Gelanggang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.DJ.Slo.Gelanggang.broadcast.POSITION_CHANGED");
            filter.addAction("com.DJ.Slo.Gelanggang.broadcast.TRACK_CHANGED");
            filter.addAction("com.DJ.Slo.Gelanggang.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.DJ.Slo.Gelanggang.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DJ.Slo.Gelanggang.AudioCache.broadcast.STATUS_CHANGE");
            // Builds the eight cache status actions from a shared prefix and a suffix each.
            for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                    "DELETED", "CANCELLED", "ERROR", "LOADED", "SAVED"}) {
                filter.addAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast." + action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(cacheReceiver, filter);
        }

        // Covers every manager outcome that PlaylistManagerReceiver handles, including
        // PLAYLIST_NOT_LOADED, which starts an expansion.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DJ.Slo.Gelanggang.Audio429008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.DJ.Slo.Gelanggang.Audio429008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.DJ.Slo.Gelanggang.Audio429008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.DJ.Slo.Gelanggang.Audio429008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.DJ.Slo.Gelanggang.Audio429008.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with whatever service reference is held now.
        // onServiceConnected calls this again once the binding completes.
        updatePlaybackUi();
    }

    /**
     * Undoes each step of onStart, so no binding or receiver outlives the visible period.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The current list is saved only if the manager is not already saving or expanding, so an
        // in-flight write is not overtaken.
        if (playlistExpandable) {
            if (!Audio429008_PlaylistManager.isSavingOrExpanding(this)) {
                // Save the playlist we have now, in case we were just showing a saved version
                savePlaylist();
            }
        }

        // Cancelling stops the sync loop at its next isCancelled check and suppresses the list
        // refresh in onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared here, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped here. Later updates look them up again.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner and clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track info fetch, forgets its item and stops the blink timer before the
     * activity goes.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * The override has an empty body and does not call the superclass.
     */
    @Override
    protected void onUserLeaveHint() {
    }


/**
 * CONTENT DISPLAY
 */

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service object out of the binder's serviceRef. audioService can still end up
        // null here, and each following step checks for that.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Now that we have a service connection, set the UI controls from current state
            updatePlaybackUi();

            // If the service is paused on this screen's playlist, the time readout starts blinking
            // immediately.
            if (audioService != null && isPlayingCurrentPlaylist()
                && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) blinkTimer.start();
            }

            // There are three possible outcomes. If the service has no tracks, it is given this
            // screen's list from the start. If both lists match, the activity adopts the service's
            // instance so both share one object and the adapter shows it. If they differ, neither
            // list is changed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // We have a playlist but the service doesn't - pass ours to the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResuming(false);
                } else {
                    // Both the activity and service have playlists loaded - use the
                    // service's playlist object and refresh the list UI with it
                    if (playlist.matches(servicePlaylist)) {
                        // From here on, changes to playlist (index, shuffle, repeat) also affect
                        // the service's object, because both hold the same instance.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResuming(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track from the launching intent wins over playFirstPending. Both
                // are cleared after use so playback starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // The indicators are drawn from the saved preferences rather than from either
            // playlist.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The cache file is set and the named records merged before the sync task runs, so the
        // task sees the full record set.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio429008_cache.dat");
            // Now the cache can be asked, its records are brought in line with the files and
            // with playback.
            cacheTask = new CacheSyncTask();
            // The task reads the playlist, service and cache fields through this reference from
            // its background thread.
            cacheTask.activity = Audio429008.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Play, pause and stop go to the service as intents built from its own action names. Previous
     * and next fall back to moving the playlist cursor when the service is not playing this list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // The playlist is handed over again on every press, so a row chosen while paused
            // becomes the one that plays.
            if (audioService != null) {
                // This needs to go out to the service even if we're currently paused, to handle
                // a newly selected item
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // The track index is the playlist's current index, or 0 when there is no playlist.
                startIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays another list, or none, only the highlighted row moves and
            // playback does not start. With no playlist at all, an error toast is shown.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null){
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between exactly two orders and shows the matching toast.
            if (getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Row clicks with a negative position, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0){
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The playlist index is set first, then the item is read from the adapter. If the adapter or
     * the service is missing, no intent is sent, but the index change stays.
     */
    private void playTrack(int position) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // Fix up the audioService to always use the same playlist object as our activity
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResuming(false);

            // The track index travels in the intent, so the service starts at that row even if its
            // own cursor differs.
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Clear the cached title view so it is looked up again on the next update
            trackTitleView = null;

            // If the service is not bound yet, the same intent is used to bind it, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the row position.
     * onContextItemSelected reads the position back from getItemId. Group 6 is track info, 4 is
     * share, 1 to 3 are system sounds, and 11 to 19 are cache and playback actions.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report a phone type, or that have
            // no telephony service to ask.
            if (showRingtoneAction && isCellularPhone()) {
                menu.add(permissionRC_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(permissionRC_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(permissionRC_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The cache and playback items, each where its handler in onContextItemSelected acts.
            if (audioItem != null) {
                // Without a bound cache service, each item counts as not downloading and not
                // cached.
                CacheItem.CacheState cacheState = (cacheService != null)
                        ? cacheService.getCacheItem(audioItem.uri).state : CacheItem.CacheState.NONE;
                boolean downloading = cacheState == CacheItem.CacheState.QUEUED
                        || cacheState == CacheItem.CacheState.DOWNLOADING;
                boolean cached = cacheService != null && cacheService.isCached(audioItem.uri);
                // Download entries are shown only for cacheable, non-stream items that are neither
                // queued, downloading nor already cached.
                if (audioItem.isCacheable() && !audioItem.source.isStream() && !downloading && !cached) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // current implies audioService is non-null, because isPlayingCurrentPlaylist
                // returns false without a service. That is why the following checks can call
                // audioService after testing current alone.
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                if (audioService != null && !(current && audioService.isPlaying())) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                // Play and pause exclude each other for the current row. For example, a current
                // row that is playing gets pause but not play, while any other row gets play.
                if (current && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && !audioService.isStopped()) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Rewind is offered for the current track once the service holds a track, or for
                // any row whose progress the cache tracks.
                if ((current && audioService.hasTrack()) || (audioService != null
                        && cacheService != null && cacheService.isTracked(audioItem.uri))) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if (cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Each break in this switch leads to the final return true, so only the default case passes
     * the item on to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // A submenu opener carries no position, so it is passed straight to the superclass.
        if (itemId == -1) { // No information in menu item if we're opening a submenu
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Without write-settings access, the settings screen is requested first and
            // onActivityResult continues the flow. With access, the flow goes straight to the
            // storage permission step.
            case permissionRC_RINGTONE:
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(permissionRC_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(permissionRC_RINGTONE, itemId);
                    }
                    return true;
                }
                break;
            case permissionRC_NOTIFICATION_SOUND:
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(permissionRC_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(permissionRC_NOTIFICATION_SOUND, itemId);
                    }
                    return true;
                }
                break;
            case permissionRC_ALARM_SOUND:
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(permissionRC_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(permissionRC_ALARM_SOUND, itemId);
                    }
                    return true;
                }
                break;
            // The share text is built from the chosen row. If formatNowPlaying returns empty text,
            // the app-name sentence is used instead.
            case 4:
                if (showShareAction) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String trackText = formatNowPlaying(audioItem);
                            // Empty text happens when the item has neither a title nor a uri.
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AccentColors.getName(this, appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Without an intent, the error toast has already been shown.
                    if (shareIntent == null) {
                        break;
                    } else {
                        startActivity(shareIntent);
                    }
                    return true;
                }
                break;
            // Group 14 comes from the context menu; 15 shares the same handler. The chosen row is
            // played.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // The pause intent is sent only when the chosen row is the current track of the list
            // the service holds. Otherwise the menu was for a different row and nothing happens.
            case 16:
                // Pause if this track is playing (otherwise user probably pulled up a different
                // context menu)
                if (audioService != null && playlist != null) {
                    boolean trackIsPlaying = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (trackIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setResuming(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean trackIsPlaying = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (trackIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setResuming(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // For the current track, rewinding seeks the service to 0 and clears its stored
            // progress. For any other row, only the progress is cleared. Either way the list is
            // redrawn when an adapter exists.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean trackIsPlaying = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (trackIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setResuming(false);
                        // Progress is cleared under the same key as in the else branch, so both
                        // paths reset the same record.
                        audioService.seekTo(0);
                        // Reset item's play position to zero if it's playing
                        if (cacheService != null) {
                            // Progress is keyed by playlist.getItemUri, the item's uri.
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        trackIsPlaying = true;
                    } else {
                        // Otherwise, just reset the item's play position
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            trackIsPlaying = true;
                        }
                    }
                    // Reaching here with trackIsPlaying false means no progress could be reset,
                    // because the cache service was not bound.
                    if (trackIsPlaying) {
                        RecyclerView.Adapter curAdapter = recyclerView.getAdapter();
                        if (curAdapter != null) {
                            curAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // If the cache service is bound, the deletion happens directly. Otherwise a DELETE
            // intent starts the cache service to delete the file.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        // The application context is used so the started service does not hold
                        // this activity.
                        Intent deleteIntent = new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            // Builds a play request for AudioService and wraps it in a pending intent. The cache
            // service fires that intent once the download finishes, so the row plays afterwards.
            case 11:
                // Download the item, and start playing it automatically once it's downloaded
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (audioItem.source.isStream()) {
                            break;
                        }
                        // Prepare the intent to play this item
                        int requestId = IdGenerator.next();
                        // requestId becomes the outer pending intent's request code, and the inner
                        // load intent draws its own value. PendingIntent equality ignores extras,
                        // so distinct codes keep these from matching earlier pending intents.
                        Playlist itemPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent streamIntent = new Intent("com.DJ.Slo.Gelanggang.audio.action.PLAY", null, this,
                                AudioService.class);
                        streamIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX", itemId);
                        streamIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            streamIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_ID",
                                    itemPlaylist.id);
                        }
                        // The manager prefix and the load intent let the service reload the saved
                        // playlist file if it has no list by the time the download completes.
                        streamIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio429008_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            streamIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TITLE", itemTitle);
                        }
                        Intent playlistIntent = Audio429008_PlaylistManager.createLoadIntent(this,
                                "Audio429008_playlist.json");
                        streamIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        // Wrap that in a pending intent
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestId, streamIntent, 0);
                        if (pendingIntent != null) {
                            // We have the intent, so start the download
                            if (cacheService != null) {
                                // The direct call and the DOWNLOAD intent carry the same data: the
                                // item uri, autoplay on, and the play intent.
                                cacheService.download(audioItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Queues a download of a cacheable, non-stream item with autoplay off, either directly
            // or through a DOWNLOAD intent.
            case 12:
                // Start downloading the item now, or enqueue it for download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.source.isStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service. Without one the item falls through to the
            // final return true.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Records the item and opens the progress dialog. onPrepareDialog then starts the
            // fetch that fills the info dialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.source.isStream();
                        pendingItem = audioItem;
                        showDialog(dialogId_progressTrackInfo);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted, the stored
     * request moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == rcSystemWriteSettingsPermissionForRingtone) {
            if (canWriteSettings()) {
                // Both stored values must still be set, so a request already cleared by a cancel
                // does not resume.
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    saveWithStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The share item is shown as an action when enabled and removed otherwise. The refresh item is
     * kept only when refreshNeeded is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that its item is known.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items handled here return true. Any other item is offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position and playback state are stored before a new expansion replaces
            // the list.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                // If this track has a link, share it along with the track name
                String shareText = "";
                // The service's now-playing text is preferred. For example, a remote track titled
                // X gives the listening_to sentence with X, then a space and the track uri.
                if (audioService != null && audioService.hasTrack()) {
                    String itemName = audioService.getNowPlayingText();
                    if (itemName == null || itemName.length() <= 0
                            || itemName.equals(getString(R.string.no_track))) {
                        shareText = "";
                    } else {
                        shareText = getString(R.string.listening_to, itemName);
                    }
                    // Only remote items have their uri appended, so a local file path is not
                    // included in the shared text.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is formatted instead.
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }
                // If neither the service nor the playlist gives any text, the sentence names the
                // app.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AccentColors.getName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // These two shuffle items set the mode without a toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            // Each repeat item acts only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch that will fill them.
     * The dialog views are filled only while showingTrackInfo is set and the view exists.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case dialogId_trackInfo:
                // Each optional section (artist, album, year, stream statistics, description)
                // shows its heading, divider and text only when its text is non-empty, and hides
                // all three otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the dialog has been laid out
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Three fetch paths are possible. A stream is queried by address. A packaged asset is
            // read through a file descriptor. Any other item goes to StreamMetadataTask. Each path
            // stores its task in trackInfoTask, so cancelling the dialog can stop it.
            case dialogId_progressTrackInfo: {
                // The item is copied to a local variable and stored again before each fetch, so
                // the listener and any later save see the same item.
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    if (requestedItem.source.isStream()) {
                        // isNewBadUrl is false for a null address or for the last failed one. In
                        // that case no fetch runs and the dialog opens with empty metadata.
                        if (isNewBadUrl(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            MetadataFetchTask.ResultListener streamListener =
                                    new Audio429008ResultListener(this, requestedItem);
                            MetadataFetchTask urlTask = new MetadataFetchTask(streamListener);
                            trackInfoTask = urlTask;
                            urlTask.execute(requestedItem.uri);
                            return;
                        }
                        showTrackInfo(requestedItem, TrackMetadata.empty());
                        return;
                    }
                    pendingItem = requestedItem;
                    InfoListener fileListener = new Audio429008InfoListener(this, requestedItem);
                    // Assets are opened relative to the playlist folder. Other non-stream items go
                    // to StreamMetadataTask by uri.
                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = requestedItem.uri;
                            // After a recreation an expandable list may still be loading; each
                            // list of this screen takes its key as its folder.
                            String folder = playlist != null ? playlist.folder
                                    : "Audio429008/playlist_856943_672437_429008";
                            // A non-empty folder is prefixed. For example, folder "F" and uri
                            // "a.mp3" open "F/a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio429008TrackInfoRunnable(this, requestedItem));
                            }
                        }
                        return;
                    }
                    // Non-asset, non-stream items have their metadata read from the uri.
                    StreamMetadataTask streamTask = new StreamMetadataTask(fileListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(requestedItem.uri);
                    return;
                }
                // No item to fetch for, so the progress dialog is removed, and the error toast
                // shown, on the next pass of the message loop rather than from inside its own
                // preparation.
                if (handler != null) {
                    handler.post(new Audio429008ToastRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Each dialog is created once per id and then reused until removeDialog. The track info
     * dialog's view is kept in trackInfoView for onPrepareDialog and for saving the scroll
     * position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case dialogId_trackInfo: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, because the AlertDialog sets the view into its own
                // layout.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // recording the dialog as shown.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
            }

            // Cancelling the progress dialog stops the fetch and forgets the item. The dialog is
            // then removed, so the next request creates a fresh one.
            case dialogId_progressTrackInfo: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only while a task is recorded. Once showTrackInfo has
                        // cleared trackInfoTask, a cancel does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(dialogId_progressTrackInfo);
                        }
                    }
                });
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

/**
 * OTHER METHODS
 */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the saved shuffle and repeat preferences each time
        // the menu is prepared, so the ticks follow changes made with the on-screen buttons.
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu submenu = shuffleGroup.getSubMenu();
            if (submenu != null) {
                Playlist.PlaybackOrder shuffle = getSavedShuffleMode();
                int checkId = (shuffle == Playlist.PlaybackOrder.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = submenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu submenu = repeatGroup.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                int checkId = R.id.repeat_mode_off;
                // A value not listed also falls to the off entry, through the default label shared
                // with OFF.
                switch (repeat) {
                    case OFF:
                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = submenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


/**
 * PERMISSION HANDLING
 */

    private void saveWithStoragePermission(int code, int trackIndex) {
        // The code and track are stored first, because the rationale dialog and
        // onRequestPermissionsResult finish the request later and read them back.
        permissionRequestCode = code;
        pendingTrackIndex = trackIndex;
        // First check whether we have permission to write files
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // If storage access is already granted, the sound is set right away and the pending
            // values are cleared.
            switch (code) {
                case permissionRC_RINGTONE:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case permissionRC_NOTIFICATION_SOUND:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case permissionRC_ALARM_SOUND:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }
        // If a rationale is due, the explanation dialog comes first. Only its positive button goes
        // on to the system request, using the stored code.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain why the permission is needed before asking again
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // We need to request the permission from the system
                                    ActivityCompat.requestPermissions(Audio429008.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            return;
        }
        // If we got here, we need to request the permission from the system
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                code);
    }

    /**
     * The request code says which sound type was asked for. grantResults is checked for length
     * before its first entry is read, so an empty result counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case permissionRC_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case permissionRC_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case permissionRC_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including the codes handed to the
        // superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }


/**
 * MISC. DIALOGS
 */

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The code and track are stored for onActivityResult, which resumes the flow after the
        // settings screen returns.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen where the user grants this package
                                // permission to change settings. The result comes back with
                                // request code 50.
                                Intent settingsIntent = new Intent(android
                                        .provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.DJ.Slo.Gelanggang"));
                                startActivityForResult(settingsIntent,
                                        rcSystemWriteSettingsPermissionForRingtone);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener handles both buttons. Callers switch on whichButton to tell OK from
     * cancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


/**
 * AUDIO/PLAYLIST HELPERS
 */

    private boolean isNewBadUrl(String url) {
        // Returns true for any non-null address other than lastBadUrl. For example, with
        // lastBadUrl "u", "u" gives false, "v" gives true and null gives false.
        return (url != null) && !url.equals(lastBadUrl);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Requires a bound cache service and a non-empty name, then checks that the file exists at
        // the path getCachePath returns.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private boolean isCellularPhone() {
        // A device with no telephony service counts as a phone. Only PHONE_TYPE_NONE counts as not
        // a phone.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 (API 23) the write-settings check always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private String getSoundTypeName(int soundType) {
        // Only the three RingtoneManager types used by the permission flow are accepted. Any other
        // value throws IllegalArgumentException.
        int textId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(textId);
    }

    private void setSystemSound(int itemId, int soundType) {
        // The checks run in this order: external storage mounted, a playlist, a valid index, a
        // non-stream item, and for ringtones a phone. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(itemId))
                        ? playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    if (audioItem.source.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (isCellularPhone() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // sound type. It reports back through the RINGTONE_SET or ERROR
                            // broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private SharedPreferences getAppPreferences() {
        // This preferences file holds shuffle and repeat. savePlaybackState and refreshList use
        // the activity's own getPreferences file instead.
        return getSharedPreferences("com.DJ.Slo.Gelanggang.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlaybackOrder getSavedShuffleMode() {
        // The fallbacks below run only when no preferences object is returned, because getString
        // always supplies SEQUENTIAL as the default.
        Playlist.PlaybackOrder playbackOrder = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not a PlaybackOrder
            // constant.
            playbackOrder = Playlist.PlaybackOrder.valueOf(shuffleMode);
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    private void setShuffleMode(Playlist.PlaybackOrder shuffle, String toastText) {
        // Update activity's playlist
        if (playlist != null) {
            // The activity's list is reshuffled each time shuffle is chosen.
            playlist.playbackOrder = shuffle;
            if (playlist.playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // If service has a playlist, update it too
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's list gets the same order. It is shuffled separately unless hasSameOrder
        // reports it already matches, for example when both fields hold the same instance after
        // onServiceConnected.
        if (currentPlaylist != null) {
            currentPlaylist.playbackOrder = shuffle;
            if ((shuffle == Playlist.PlaybackOrder.SHUFFLE) &&
                    ((playlist != null) ? !currentPlaylist.hasSameOrder(playlist) : true)) {
                // Shuffle the service's playlist unless it already shares the activity's order
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffle);
        // commit writes synchronously, so a later getSavedShuffleMode sees the new value.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffle) {
        // Show indicator to match actual state
        ImageButton indicator_shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        // Sequential order uses the secondary tint and shuffle uses the primary tint, so the icon
        // stands out only while shuffling.
        if (indicator_shuffle != null) {
            int primaryTint = primaryColor;
            int secondaryTint = secondaryColor;
            switch (shuffle) {
                case SEQUENTIAL:
                    indicator_shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator_shuffle.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator_shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // As with shuffle, the fallbacks run only without a preferences object. An unknown stored
        // name makes valueOf throw.
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatMode);
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        // The service is told directly. The activity's list gets the field set, and both may be
        // the same object.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        // OFF draws the plain repeat icon in the secondary tint. ONE_TRACK draws the repeat-one
        // icon and ALL_TRACKS the plain icon, both in the primary tint.
        ImageView indicator_repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            int primaryTint = primaryColor;
            int secondaryTint = secondaryColor;
            switch (repeat) {
                case OFF:
                    indicator_repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator_repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator_repeat.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator_repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator_repeat.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator_repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void savePlaybackState() {
        // The first fully visible row is stored, with NO_POSITION mapped to 0. refreshList reads
        // it back as "listIndex" to restore the scroll position.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Persist player state so we can restore later
                        editor.putString("playerState", playlist.playbackState.name());
                        // The playback state name and current index are stored only when a
                        // playlist exists. The list index is stored regardless.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void applyThemeColors(int menuColor) {
        // A menuColor of -1 takes the primary colour from the toolbar theme if one is set, and
        // otherwise keeps the current primaryColor. Any other value becomes the primary colour
        // directly.
        if (menuColor == -1) {
            // No color given, so use the toolbar theme's color if one is set
            int toolbar_theme_id = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbar_theme_id != 0) {
                menuColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbar_theme_id));
                primaryColor = menuColor;
            }
        } else {
            primaryColor = menuColor;
        }

        // The secondary colour defaults to the primary colour and is replaced by the theme's
        // secondary text colour when a toolbar theme exists.
        secondaryColor = primaryColor;
        int toolbar_theme_id = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (toolbar_theme_id != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbar_theme_id), primaryColor);
        }

        // Play, pause, previous, next, the title and both time readouts use the primary colour.
        // The shuffle and repeat indicators use the secondary colour until their update methods
        // re-tint them.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) title.setTextColor(primaryColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(primaryColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(primaryColor);
    }

    private void startRefreshAnimation() {
        // Before the menu exists, the spinner is only remembered in startProgressWhenReady.
        // onCreateOptionsMenu starts it, and the flag is saved across recreation.
        boolean needsAnimation = true;
        if (refreshItem != null){
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needsAnimation = false;
        }
        startProgressWhenReady = needsAnimation;
    }

    /**
     * Clearing the flag as well keeps a menu rebuilt after recreation from restarting the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null){
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only when a service and a playlist both exist and the playlist matches the service's
     * list. Controls and receivers use this to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                isPlaying = playlist.matches(audioService.getPlaylist());
            }
        }
        return isPlaying;
    }

    /**
     * Resets or fills the seek bar, time readouts, title and buttons from the service. If the
     * service is not playing this screen's list, everything returns to the stopped state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar's maximum is the track duration, so progress values are positions in
            // the same unit the service reports.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int trackLength = audioService.getDuration();
                    seekBar.setMax(trackLength);
                    // The title is replaced only when it is unset or shows no_track, so a message
                    // set by a broadcast is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text = "0:00";
                    int currentTime = audioService.getCurrentPosition();
                    // A position of -1 means unknown. It shows progress 0 and "0:00", and an
                    // unknown duration likewise shows "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        text = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(text);

                    // Show total time
                    text = "0:00";
                    trackLength = audioService.getDuration();
                    if (trackLength != -1) {
                        text = TimeFormatter.format(trackLength);
                    }
                    setTotalTimeText(text);
                    // While playing, progressTicker is posted to refresh the position every
                    // second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only changes made by the user seek the
                // service, and only when it plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no matching playback, the controls are reset, blinking stops and the list
                // is redrawn to clear its current-row marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The view is looked up on first use and kept. A missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * For example, title "T", artist "A" and year "Y" give "T (A, Y)". A remote item also gets a
     * space and its uri. Without a title the uri alone is used, and a null item gives empty text.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (  (item != null)
                && (item.title != null)
                && (item.title.length() > 0) ) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            // The parenthesis is added only when at least one detail exists, and the details are
            // joined with ", " in artist, album, year order.
            if (hasArtist || hasAlbum || hasYear) {
                title = title + " (";
                if (hasArtist) {
                    title = title + artist;
                    if (hasAlbum) {
                        title = title + ", " + album;
                    }
                    if (hasYear) {
                        title = title + ", " + year;
                    }
                } else if (hasAlbum) {
                    title = title + album;
                    if (hasYear) {
                        title = title + ", " + year;
                    }
                } else if (hasYear) {
                    title = title + year;
                }
                title = title + ")";
            }
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title = title + item.uri;
            }
            text = title;
        } else if ( (item != null)
                && (item.uri != null) && (item.uri.length() > 0) ) {
            text = item.uri;
        }
        // The result is wrapped in listening_to unless no title or uri was found and text is
        // empty; the callers then fall back to the app name.
        return text.length() == 0 ? text : getString(R.string.listening_to, text);
    }

    /**
     * Called when a fetch finishes. The dialog work is posted to the main-thread handler, so a
     * listener running on another thread can call it.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and item are cleared at once, before the posted step runs, so a cancel arriving
        // in between finds nothing to cancel.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens, so the two
                    // never overlap.
                    removeDialog(dialogId_progressTrackInfo);
                    String shoutcastText = "";
                    // Null metadata, or metadata that is TrackMetadata.empty(), shows only the
                    // item title. Otherwise the song title is appended after a blank line and the
                    // statistics block is built.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String lineEnd = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoTitle + lineEnd + lineEnd + metadata.getSongTitle();
                        }
                        // A non-zero status selects the online text. The listener counts and
                        // bitrate follow, one per line.
                        shoutcastText = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineEnd
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnd
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnd
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineEnd
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so their sections are hidden in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Setting the flag before showDialog lets onPrepareDialog fill the view, and
                    // the scroll position starts at the top.
                    showingTrackInfo = true;
                    showDialog(dialogId_trackInfo);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * The track info helpers call these three: forget the finished fetch, show the dialog from its
     * top, forget the item whose info was asked for.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    void closeTrackInfoPanel() {
        pendingItem = null;
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the title view cannot be found, so a later save and
        // restore keeps it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


/**
 * PLAYLIST EXPANDER/MANAGER
 */

    private void expandPlaylist() {
        // Builds an empty list with the same name, id and saved modes as a direct build, and
        // publishes it to the manager as its input. The resource arrays are sent by id. The result
        // arrives as PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.DJ.Slo.Gelanggang.Audio429008.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio429008_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio429008/playlist_856943_672437_429008";
        expander.loadType = Playlist.LoadType.AUTOMATIC;
        expander.playbackOrder = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        // The list is set on the manager before the EXPAND intent is sent, so the manager finds it
        // when it runs.
        Audio429008_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        expandIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio429008_track_files);
        expandIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio429008_track_titles);
        expandIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio429008_track_descriptions);
        expandIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio429008_track_types);
        expandIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", "Audio429008_playlist.json");
        // The manager is asked to save the expanded list to the same file that loadPlaylist reads.
        expandIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.DJ.Slo.Gelanggang.Audio429008.PlaylistManager.action.LOAD", null,
                Audio429008.this, Audio429008_PlaylistManager.class);
        loadIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", "Audio429008_playlist.json");
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second leads to a
        // fresh expansion.
        loadIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.DJ.Slo.Gelanggang.Audio429008.PlaylistManager.action.SAVE", null,
                Audio429008.this, Audio429008_PlaylistManager.class);
        saveIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", "Audio429008_playlist.json");
        // The current list is handed to the manager before the SAVE intent is sent, so the save
        // writes this list.
        Audio429008_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshList() {
        // Creates the adapter on first use, with this activity passed for its three listener
        // roles. Later calls swap in the new list.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio429008.this,
                    Audio429008.this,
                    Audio429008.this,
                    playlist, R.layout.audio_list_row_audio429008);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Scrolls to the position savePlaybackState stored, or to row 0 if none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int restoreListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoreListIndex);
            }
        }

        // Also see if we need to apply an auto play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on a different
                // list, so current playback of this list is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared whether or not it played, so it is acted on only
                // once.
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                // Nothing to start; playFirstPending stays as it is.
                return;
            }
            // Reached only after one of the two auto-play branches, so playFirstPending is cleared
            // only once it has been considered.
            playFirstPending = false;
        }
    }

    /**
     * Brings the cache records in line with the files on storage and with current playback, on a
     * background thread. It returns whether any record changed, so the list is redrawn only when
     * needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute. doInBackground reads the activity's fields through it from the
         * worker thread.
         */
        Audio429008 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean needsRefresh = false;
            // Without a playlist or a cache service, the task returns false and changes nothing.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist
                            .matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another list, so no row
                    // counts as the current item.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    // isCancelled is checked on each pass, so onStop's cancel ends the loop at the
                    // next item.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemTag = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.isTracked(itemTag)) {
                                CacheItem itemEntry = activity.cacheService.getCacheItem(itemTag);
                                // A pinned entry whose file is gone or whose storage is
                                // unavailable is unpinned. A downloaded, unpinned entry is pinned
                                // if its file exists, and reset to NONE otherwise.
                                if (itemEntry.pinned) {
                                    // Verified file isn't available anymore
                                    if (!(storageAvailable && activity.isCachedFileAvailable(itemEntry.cachePath))) {
                                        activity.cacheService.setItemPinned(itemTag, false);
                                        needsRefresh = true;
                                    }
                                } else if (itemEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Both outcomes change the record, so needsRefresh is set
                                    // either way.
                                    if (storageAvailable && activity.isCachedFileAvailable(itemEntry.cachePath)) {
                                        activity.cacheService.setItemPinned(itemTag, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemTag,
                                                CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                // Is this item still queued for download?
                                CacheItem.CacheState cacheState = itemEntry.state;
                                // Queued items are queued again only while downloads are allowed,
                                // and only if they are cacheable and not streams.
                                if (canDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Cache state must reflect that this item no longer plays
                                    activity.cacheService.setItemStatus(itemTag,
                                            CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The current item's record gets the live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped current item is left
                            // as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // continue skips to the next item, so a stopped current item
                                    // neither changes state nor sets needsRefresh.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(itemTag, playState);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Make sure items in our playlist are marked as downloaded if they
                    // have been, but no others
                    int numTracks = activity.playlist.size();
                    // Without a service, only the pinned and downloaded marks are checked.
                    // Playback states are left untouched.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemTag = item.uri;
                            if (activity.cacheService.isTracked(itemTag)) {
                                CacheItem itemEntry = activity.cacheService.getCacheItem(itemTag);
                                // A pinned entry with its file present is left alone. Otherwise it
                                // is unpinned.
                                if (itemEntry.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(itemEntry.cachePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(itemTag, false);
                                } else {
                                    // Only DOWNLOADED entries are checked here. They are pinned
                                    // when the file is present and reset to NONE when it is not.
                                    if (itemEntry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(itemEntry.cachePath)) {
                                        activity.cacheService.setItemPinned(itemTag, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemTag,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            // Wrapped as a Boolean for the AsyncTask result type.
            return new Boolean(needsRefresh);
        }

        @Override
        protected void onPostExecute(Boolean needsRefresh) {
            // Refresh the list display if any items were updated
            if (!isCancelled() && needsRefresh && (activity.recyclerView != null)) {
                // Runs on the main thread. A cancelled task or one without changes leaves the list
                // as it is.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

/**
 * BROADCAST RECEIVERS
 */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless this screen's list is the one the service plays, so
         * another screen's playback never moves these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // The loaded playlist isn't the one being played, so don't update the controls
                return;
            }
            if ("com.DJ.Slo.Gelanggang.broadcast.STATE_CHANGED".equals(action)) {
                //A state change event was broadcast.
                String stateString = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.STATE");
                intent.getIntExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. valueOf throws for a missing
                // or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again here, since onStop may have cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the track title readout
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            // The title becomes blank, unless it already shows no_track.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause keeps the position visible by blinking it instead of hiding it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the position while paused
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                }
                // Every state change redraws the list so the current-row marker follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Refresh to update the current item indicator
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.DJ.Slo.Gelanggang.broadcast.POSITION_CHANGED".equals(action)) {
                //The audio service had an update of the position.
                if (seekBar != null) {
                    // The position extra defaults to 0 and drives both the seek bar and the
                    // readout.
                    int seekPosition = intent.getIntExtra("com.DJ.Slo.Gelanggang.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.DJ.Slo.Gelanggang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //The audio service has updated the now playing text.
                String text = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title is not
                // no_track, incoming text is replaced by a blank.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null)
                        && ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    // Leave text blank if we're stopped
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.DJ.Slo.Gelanggang.broadcast.ERROR".equals(action)) {
                //The audio service has encountered an error.
                String message = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.ERROR_MESSAGE");
                // A service error message replaces the track title. A missing message leaves the
                // title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for the success and error actions that SetRingtoneService sends. Each
            // branch matches one of them.
            String action = intent.getAction();
            if ("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //The ringtone service successfully set the sound.
            } else if ("com.DJ.Slo.Gelanggang.SetRingtoneService.ERROR".equals(action)) {
                //The ringtone service encountered an error.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the manager's answers into screen state. LOADED and EXPANDED adopt the manager's list,
     * NOT_LOADED starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.DJ.Slo.Gelanggang.Audio429008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, because it compares the service's list with
                // the old one. It is true when the service has no list or plays the old list, and
                // false when no service is held.
                boolean restartPlayback = (audioService != null)
                        ? (  (audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().matches(playlist)) ) : false;

                // Always sync to loaded playlist
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.PlaybackOrder shuffle = getSavedShuffleMode();
                // The manager's list is used only if it exists. The saved repeat and shuffle modes
                // override whatever it carried.
                Playlist savedPlaylist = Audio429008_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = shuffle;
                    // Carries the service's current track over into the new list before the
                    // adapter shows it.
                    adjustPlaylistAfterLoad(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Writes the adopted list back through the manager, so the stored copy
                    // reflects the applied modes.
                    savePlaylist();
                    // When the service was on the old list, or had none, it is moved onto the new
                    // one starting from position 0.
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Now update the UI for the current track, playing/paused state and buttons
                    updatePlaybackUi();
                    // Blink the position while paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.DJ.Slo.Gelanggang.Audio429008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load the list from scratch and expand it
                expandPlaylist();
            } else if ("com.DJ.Slo.Gelanggang.Audio429008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, but without saving. The manager was asked to save after
                // expanding.
                boolean restartPlayback = (audioService != null)
                        ? ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().matches(playlist))) : false;

                // Always sync to loaded playlist
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.PlaybackOrder shuffle = getSavedShuffleMode();
                Playlist savedPlaylist = Audio429008_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = shuffle;
                    adjustPlaylistAfterLoad(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is stopped even if the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.DJ.Slo.Gelanggang.Audio429008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.DJ.Slo.Gelanggang.Audio429008.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both callers assign the loaded list to playlist before calling, so playlist and
     * savedPlaylist are the same object here. Without a service list, the loaded list is simply
     * handed to the service.
     */
    private void adjustPlaylistAfterLoad(Playlist savedPlaylist) {
        if (audioService != null && savedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // If the service's list is a different object that does not match the loaded one,
                // the method returns and leaves the service unchanged.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(savedPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it points at the item the service reports as
                    // current. For example, index 3 holding that item stays 3.
                    int oldTrackIndex = servicePlaylist.getCurrentIndex();
                    if (oldTrackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        oldTrackIndex = -1;
                        if (item != null) {
                            // Otherwise the current item is searched for in the loaded list, first
                            // as an item and then by uri. It stays -1 if neither search finds it.
                            oldTrackIndex = savedPlaylist.indexOf(item);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = savedPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    // Only a valid index is applied, so a track missing from the loaded list
                    // leaves its cursor unchanged.
                    if (savedPlaylist.isValidIndex(oldTrackIndex)) {
                        savedPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // The loaded list takes over the service's playback state before it replaces the
                // service's list.
                savedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(savedPlaylist);
            audioService.startPosition = 0;
        }
    }


/**
 * UI HELPER CLASSES
 */

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the current position readout on each blink
            if (currentTimeView != null) {
                // Each tick shows or hides the position readout as blinkVisible says, then flips
                // the flag. stopBlinking forces the readout visible again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Reposts itself through the seek bar every 1000 ms while the service is playing, and
            // stops rescheduling once playback pauses or stops. An unknown position of -1 shows
            // "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    // Query the player for the current playback position.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat progress update after one second.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * The timer is stopped only when the readout view is known, and the readout is made visible so
     * a blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Counts as playing only when the service plays this screen's list. Exactly one of the
        // play and pause buttons is visible at a time.
        boolean playing = (isPlaying && isPlayingCurrentPlaylist());
        // Show only the Pause button while playing, otherwise only the Play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

}
