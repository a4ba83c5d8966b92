/*
 * Runs the audio playlist screen. It shows a list of tracks in a RecyclerView and drives playback
 * by sending play, pause, stop, next and previous intents to a bound AudioService. Local
 * broadcasts from that service keep the seek bar, times, title and play/pause buttons current. A
 * fixed track list is built straight from resource arrays in onCreate; an expandable one goes
 * through Audio429013_PlaylistManager, whose LOAD, EXPAND and SAVE replies arrive at
 * PlaylistManagerReceiver and pass through syncWithService. Every service binding and receiver is
 * set up in onStart and torn down in onStop. Shuffle and repeat modes are kept in shared
 * preferences and copied onto both the activity's and the service's playlists, and a per-track
 * context menu reaches the sound setter, sharing, a track info dialog and the AudioCacheService
 * download cache.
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
import android.media.AudioManager;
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the playback buttons, and PlaylistAdapter calls back
 * into it for row taps (onItemClick) and for building each row's context menu
 * (populateContextMenu).
 */
public class Audio429013 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * One checker is held statically and shared by every instance; isParentReachable asks it about
     * this activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;
    /**
     * "Audio".toLowerCase() gives "audio", so this returns "audio_event" on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
     * progress dialog stays up while a background task fetches a track's details, and
     * showTrackInfo then swaps it for the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Intent extra holding the playlist index the service should play; it is set from the current
     * index, a tapped row or a context-menu position.
     */
    private static final String EXTRA_TRACK_INDEX = "com.DJ.Slo.Gelanggang.extra.TRACK_INDEX";

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It stays
     * clear of the values 1 to 3, which serve as runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means not yet chosen; onCreate fills it from AccentColors.getDefault, and share text
     * falls back to the name AccentColors.getName gives for it.
     */
    int appLabelId = -1;
    /**
     * Set true when the framework asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * A sound request waiting on a permission: the REQUEST_ code (1 to 3) and the track position.
     * Both are -1 when nothing is pending, and each path that refuses, cancels or completes the
     * request resets them together.
     */
    private int pendingRequestCode  = -1;
    private int pendingPosition = -1;

    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM default only lasts until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;  //  This is the default

    /**
     * The inflated info dialog view, kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The strings below are what the info dialog shows; they are saved into the instance bundle so
     * the dialog can be rebuilt with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null while the progress dialog is up, and
     * saved so a recreated activity can fetch again.
     */
    AudioItem trackInfoItem;

    /**
     * The running fetch task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    BackgroundTask infoTask;
    boolean showingTrackInfo;
    /**
     * Compared against by isNewBadUrl and carried across recreation under the
     * INSTANCE_LAST_BAD_7_HTML key; volatile makes a write from any thread visible to the reading
     * thread.
     */
    volatile String lastBadUrl;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming one loses
     * that value across a recreation.
     */
    private static final String INSTANCE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Launch-intent extra naming the track index to start playing; absent means -1, meaning no
     * auto-play.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * When true, the first track is started once the playlist view or the service connection is
     * ready; onCreate sets it false before any of that can happen.
     */
    private boolean autoPlayFirst;

    private static final String INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * The list view and its layout manager; the first completely visible row is saved on pause and
     * scrolled back to when the list is next filled.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the refresh animation was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu starts it later; it is also kept across recreation.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * playlistExpandable marks a track list that must be built by the playlist manager;
     * needRefreshAction decides whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;

    /**
     * The last text passed to setTrackTitle, kept even when no title view exists; several paths
     * compare it with the no_track string to decide whether to blank or replace the title.
     */
    private String statusText;
    private static final String INSTANCE_STATUS_TEXT = "StatusText";

    /**
     * View references are looked up lazily with findViewById; onStop clears titleView and seekBar
     * so the next lookup finds the current layout's views.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private Playlist playlist;

    /**
     * Starting ARGB tints (alpha 0xDF over white) for active and inactive icons; applyThemeColors
     * replaces them from the theme or the toolbar swatch.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * Background color of the playback controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * True from onServiceConnected until disconnection or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart and playTrack do not bind twice before the
     * connection arrives; onStop unbinds when either flag is set and clears both.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder on connection; null before that and after onDestroy, so every use is
     * guarded.
     */
    private AudioService audioService;

    /**
     * Context-menu group ids; the group picks the action and the item id carries the track
     * position. They avoid 1 to 3, which REQUEST_RINGTONE, REQUEST_NOTIFICATION and REQUEST_ALARM
     * use as groups.
     */
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_REMOVE_CACHED = 19;

    /**
     * Switches that decide which context-menu entries appear and whether their handlers act;
     * shareMenuEnabled governs the share item of the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Every receiver in this activity is registered and unregistered through this instance, so
     * they only hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The receiver fields below are non-null only between onStart and onStop; the null checks in
     * onStart keep each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * CACHE_FILENAME is the cache service's working file; SCREEN_CACHE_FILENAME is merged into it
     * when the cache service binds.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String SCREEN_CACHE_FILENAME = "Audio429013_cache.dat";
    /**
     * Set on connection to the cache service; cacheBound controls whether onStart binds and onStop
     * unbinds.
     */
    private AudioCacheService cacheService;
    private CacheBinding cacheBinding;
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private Audio429013.PlaylistManagerReceiver playlistReceiver;

    /**
     * Flipped on each blinker tick to alternate the current-time label between shown and hidden.
     */
    private boolean blinkState = false;

    //  Request codes and context menu groups for setting a sound
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These same values are passed as the runtime permission request code, so
     * onRequestPermissionsResult can tell which sound was asked for.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    //  Sound types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * The values differ from the REQUEST_ codes (alarm is 3 as a request but 4 as a type), so
     * startSaveWithPermission maps one to the other before calling startSetRingtone.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, the
     * main thread; task results use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then or if no display is returned.
     */
    private int rotation = -1;
    /**
     * Index to auto-play, from the launch intent; reset to -1 once used by refreshPlaylistView or
     * the service connection.
     */
    private int autoPlayTrack = -1;

    /**
     * Launch-intent flag key; onCreate reads it.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * The cache reconciliation task started when the cache service binds; onStop cancels it.
     */
    private Audio429013.CacheSyncTask cacheTask;

    //  Makes the current time blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view may be gone after the layout changes, so the tick does nothing then.
            // Starting with blinkState false, the first tick hides the label, the next shows it,
            // and so on.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The analytics title and type come from the screen title resource and the fixed "Audio"
     * label.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio429013_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Handles the playback broadcasts registered in onStart: state changes, position updates,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service is shared, so a broadcast about a playlist other than this screen's must
            // not touch these controls.
            if (!isCurrentPlaylistActive()) {
                //  Ignore broadcasts that are from something else
                return;
            }

            if ("com.DJ.Slo.Gelanggang.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.STATE");
                intent.getIntExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);

                // A missing or unrecognised state string makes valueOf throw, so the service must
                // send one of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: show its text, the pause button and a zero position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime(ZERO);
                        break;
                    // Clears the title unless it already shows the no_track text, so a finished
                    // track's name or an error does not linger.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerUi rereads duration and position from the service and starts
                    // the once-a-second progress polling.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // The play button comes back and the current time starts blinking until the
                    // next state change stops it.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows show per-track playback state, so the list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.DJ.Slo.Gelanggang.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied to the seek bar, whose maximum refreshPlayerUi sets from
                // getDuration, and is formatted for the time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.DJ.Slo.Gelanggang.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.DJ.Slo.Gelanggang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes no_track. When the service is stopped, any
                // other text is blanked instead, unless the title already shows no_track, matching
                // the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.DJ.Slo.Gelanggang.broadcast.TRACK_CHANGED".equals(action)) {
                //    Not used here

            } else if ("com.DJ.Slo.Gelanggang.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title; a broadcast with no message is
                // ignored.
                String message = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the bottom controls in line with the service. With the service bound and playing this
     * playlist, the seek bar is enabled and filled from it; otherwise everything is reset to the
     * no-track state.
     */
    private void refreshPlayerUi() {
        // Looked up again on every call so a seek bar inflated after a recreation is used.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title is shown yet or it
                    // reads no_track, so an error or blank set by a broadcast stays.
                    if (titleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String time;
                    // -1 means the service has no position yet. Example: getCurrentPosition
                    // returns -1, so the bar goes to 0 and the label to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = ZERO;
                    }
                    setCurrentTime(time);

                    // The same -1 rule applies to the duration: -1 leaves the total at "0:00".
                    int duration = audioService.getDuration();
                    time = ZERO;

                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);

                    // Starts the polling loop one second later; the runnable reschedules itself
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. Only user drags seek, and only on this
                // screen's playlist; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // By this point the service has been checked and the active playlist confirmed, so
                // the buttons follow its real playing state.
                updatePlayButtons(audioService.isPlaying());

            } else {
                // No service or another playlist playing: the bar is disabled and zeroed and the
                // title shows no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime(ZERO);
                setTotalTime(ZERO);

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Forcing the label visible keeps it from staying hidden when the blinker stops on an off
     * tick; nothing happens while the view is missing.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started when playback pauses; stopBlinking or onDestroy stops it.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zeroes the bar and time without touching the total or the title, for the Stopped state.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime(ZERO);
    }

    /**
     * Time label text shown for zero or unknown positions and durations.
     */
    private final static String ZERO = "0:00";

    /**
     * The label is looked up on first use; if the controls layout has no such view the call does
     * nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view check so the text survives even when no title view
     * exists; onSaveInstanceState saves it and onCreate reapplies it.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Polls the service once a second. It only reschedules while isPlaying is true, so a pause or
     * stop ends the loop, and it stops when onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Without a service there is nothing to read, and the loop ends without rescheduling.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        time = ZERO;
                    }
                    setCurrentTime(time);

                    // The next tick is posted on the seek bar, so it is tied to that view's
                    // attachment.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Dispatches the playback control buttons and the shuffle and repeat indicators by view id; a
     * null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Nothing happens until the service has connected.
                if (audioService != null) {

                    // The service is given this screen's playlist first, so play starts from it
                    // even if another screen's list was loaded.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio429013.this, audioService.getClass());
                    // Example: with the current index at 3, the service is told to play index 3;
                    // with no playlist it is told 0.
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                // Pause and stop go to the service whichever playlist it holds.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio429013.this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio429013.this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves to the previous track. Otherwise
                // only this screen's selection moves and the list is redrawn; nothing plays.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio429013.this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(Audio429013.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                // Same split as previous: the service advances when active, otherwise the local
                // selection moves with the MANUAL reason.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio429013.this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(Audio429013.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as shuffled, so one tap switches between
                // the two.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {   //  Shuffle must be on, set it to off/sequential
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called by the adapter for a tapped row.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Saves list state in the activity's own preferences file, separate from the named file
     * getPrefs opens; refreshPlaylistView reads LIST_INDEX back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            //  Save the current list index so that when the user leaves this list and then
            //  comes back the list returns to its current position instead of starting over
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible (for example an empty list), 0 is saved so the list
            // starts at the top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);

                    if (playlist != null) {
                        // The playlist's playback state name and current index are stored under
                        // playerState and CURRENT_TRACK.
                        editor.putString("playerState",playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK,playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes for this screen.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.DJ.Slo.Gelanggang.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle order, defaulting to SEQUENTIAL when nothing is stored.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder order = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum valueOf never returns null and throws on an unknown name, so the fallback chain
            // below is reached only if no preferences object is returned.
            order = Playlist.PlaybackOrder.valueOf(prefs.getString(SHUFFLE_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }

        // Fallback order: this screen's playlist, then the service, then SEQUENTIAL.
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Repeat mode is read the same way: stored value, defaulting to OFF, with the same fallback
     * chain.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Re-tints both indicators from the stored modes; called after the playlist or service
     * changes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Asks the playlist manager to read the saved playlist file; PlaylistManagerReceiver gets
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.action.LOAD", null,
                this, Audio429013_PlaylistManager.class);
        // The age limit is in milliseconds; callers pass 86400000 (1000 × 60 × 60 × 24, one day)
        // or 0.
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", Audio429013_PLAYLIST_FILENAME);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to build the playlist from this screen's track resource arrays and
     * save the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio429013_PlaylistManager.class);

        // A playlist carrying the label, load type, current modes and this class name as id is
        // handed to the manager through its static slot before the service is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_LABEL;
        expander.loadType = Playlist.LoadType.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();

        Audio429013_PlaylistManager.setLoadedPlaylist(expander.build());

        // The four arrays are passed by resource id: files, titles, descriptions and track types.
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio429013_track_files);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio429013_track_titles);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio429013_track_descriptions);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio429013_track_types);

        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", Audio429013_PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to write this screen's playlist to its file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.action.SAVE", null,
                this, Audio429013_PlaylistManager.class);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", Audio429013_PLAYLIST_FILENAME);
        // The playlist goes through the same static slot that load and expand use, so it must be
        // set before the SAVE intent is sent.
        Audio429013_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies a shuffle order to both playlists, tints the icon, stores the order and shows the
     * message; a null or empty message skips the toast, as the options menu uses.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        //  The activity and the service hold separate playlists, so set the mode on both
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is changed in place, so the new order takes effect without
        // handing the list over again.
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.playbackOrder = mode;

            // If the service's list already has the order just produced by shuffling this screen's
            // list, it is not shuffled again, which keeps the two in the same order.
            boolean alreadyShuffled = (playlist != null ? audioPlaylist.hasSameOrder(playlist) : false);
            if (mode == Playlist.PlaybackOrder.SHUFFLE && !alreadyShuffled) {
                audioPlaylist.shuffle();
            }
        }

        // The icon is updated before the preference is written, so it changes even if no
        // preferences are returned.
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, mode.name());

                editor.commit();
            }
        }

        // Toasts go through showToast, which reuses one Toast object.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on this screen's playlist, then tints, stores and
     * announces it as setShuffleMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created on first use and reused, so quick repeated taps replace the text
     * instead of queueing toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private Toast toast = null;

    /**
     * Exactly one of play and pause is shown: pause only when playing and the service holds this
     * screen's playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Example: the service is playing another screen's list, so active is false and the play
        // button shows.
        boolean active = (isPlaying && isCurrentPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the drawable and
     * uses the active tint; any other value is treated like SEQUENTIAL.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only by tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                // The final SRC_IN tint below replaces this theme color, so the active color is
                // what shows.
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Preference keys; changing one loses the stored value for existing installs.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * The stored shuffle order lives under the PLAYLIST_MODE key.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * The saved playlist file name and the playlist label; the label is also the fallback asset
     * folder in onPrepareDialog.
     */
    private static final String Audio429013_PLAYLIST_FILENAME = "Audio429013_playlist.json";
    private static final String PLAYLIST_LABEL = "Audio429013/playlist_856943_672437_429013";

    /**
     * True only when the service is bound, this screen has a playlist and that playlist matches
     * the service's; most control updates and commands depend on it.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Maps a RINGTONE_TYPE_ value (1, 2 or 4) to its label; any other value, such as
     * REQUEST_ALARM's 3, throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int stringId;

        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Builds share text for a track. Example: title "Song", no album, artist "Band", year "1999"
     * gives "Song (Band, 1999)"; a remote item then gets a space and its uri appended, and the
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String name = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year  = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Album, artist and year are listed in that order, comma-separated, and only those
                // present; nothing is added when all three are empty.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                name = title;

            } else {
                // Without a title the uri alone is used; an item with neither yields an empty
                // string.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    name = item.uri;
                }
            }
        }

        // An empty name is returned as is so callers can choose their own fallback.
        return name.length() == 0 ? name : getString(R.string.listening_to, name);
    }

    /**
     * Starts SetRingtoneService for the track at a position, after checking storage, the playlist,
     * the item, stream status and, for ringtones, telephony; each failure shows its own toast.
     */
    private void startSetRingtone(int type, int position) {
        // The service needs external storage mounted; otherwise the toast names the sound type
        // from getTypeLabel.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid position leaves item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams cannot be used as a sound.
                    if (item.source.isStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                        //  Does not have a telephony device (possibly wi-fi only)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The result comes back as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below Android M there is no separate write-settings grant, so the answer is true; on M and
     * later Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M Permission check
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True for a non-null url that differs from lastBadUrl; a null url gives false.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Checks the file on disk at the cache service's path for the given path; false without a
     * bound cache service or with an empty path.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Reports a phone radio; if no TelephonyManager is returned, telephony is assumed present.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is reported by devices without a phone radio, such as wi-fi-only
        // tablets.
        if (tm != null) {
            int type = tm.getPhoneType();
            hasTelephony = (type != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * Remembers the sound request, then asks the user to open the system write-settings screen;
     * onActivityResult resumes the request when the screen returns with the grant.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRequestCode = type;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        // The same listener serves both buttons and tells them apart by which; back or touching
        // outside goes to the cancel listener instead.
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // The settings screen is opened for this app's package with
                    // REQUEST_WRITE_SETTINGS as the request code.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.DJ.Slo.Gelanggang"));

                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    // Refusing or cancelling drops the pending request so a later settings result
                    // cannot replay it.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Fills the dialog strings for an item, adding stream statistics when metadata is present.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // Metadata is compared with TrackMetadata.empty() by reference, so only that exact object
        // counts as no metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: with title "Radio X" and song title "Tune", the title reads "Radio X", a
            // blank line, then "Tune"; with an empty song title it is just "Radio X".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak, maximum
            // and bitrate.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for fetch results. The dialog work is posted to the main-thread handler because
     * the caller may not be on that thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and item are cleared at once, so cancelling the progress dialog or saving state
        // no longer sees a fetch in progress.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Order inside the post: drop the progress dialog, fill the text, start at the top,
            // mark the dialog as shown, then show it so onPrepareDialog finds the fields set.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    //  The track info helpers call these: forget the finished task, show the dialog from its top,
    //  forget the item whose info was asked for
    void clearTrackInfo() {
        infoTask = null;
    }

    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    void closeTrackInfoPanel() {
        trackInfoItem = null;
    }

    /**
     * Builds the controls and list, restores saved state, reads the launch intent and starts or
     * resumes loading the playlist. Services and receivers are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio429013_activity_title);

        //  Inflate the bottom playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The bottom controls come from a ViewStub inflated with the music_controls layout; if
        // inflation returns nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);

            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The controls exist only after the stub is inflated, so the buttons are looked up and
        // wired after it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is picked once and kept on later calls.
        if (appLabelId == -1) {
            appLabelId = AccentColors.getDefault(this);
        }

        // trackInfoPending becomes true when the info dialog was open or a fetch was in progress
        // before recreation; it keeps the playlist load below from using the one-day age limit.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // The info dialog text is restored so the dialog rebuilt by the framework shows the
            // same content.
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(INSTANCE_LAST_BAD_7_HTML);
            // A non-null item means a fetch was in progress; the rebuilt progress dialog starts it
            // again in onPrepareDialog.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);

            // The saved title text is shown again before the service connects.
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Animation, refresh-item and expandability flags come back so the menu and spinner
            // resume as they were.
            progressWhenReady = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }

        // Reads the track to auto-play; refreshPlaylistView or the service connection uses it
        // once.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Cleared here, so only the explicit autoPlayTrack can start playback on launch.
        autoPlayFirst = false;

        // When the manager is idle, the playlist is loaded (expandable lists) or built in place
        // (fixed lists); when busy, this instance waits for its broadcast instead.
        if (!Audio429013_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio429013_track_types, R.array.Audio429013_track_files);

            // Expandable lists need the refresh menu item and a load from the saved file.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: no dialog open, so the file is loaded with the one-day limit (86400000
                // ms); with a dialog open or a fetch pending, 0 is passed.
                boolean needExpand = (!showingTrackInfo && !trackInfoPending);
                loadPlaylist(needExpand ? 86400000L : 0L);

            } else {
                // Fixed lists are built straight from the four resource arrays with the stored
                // modes and this class name as id, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_LABEL;
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio429013_track_files,
                        R.array.Audio429013_track_titles,
                        R.array.Audio429013_track_descriptions,
                        R.array.Audio429013_track_types);
                tracks.loadType = Playlist.LoadType.AUTOMATIC;
                tracks.playbackOrder = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = this.getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }

        } else {
            // On a fresh start while the manager is busy, expandability is still worked out so the
            // refresh item appears; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio429013_track_types, R.array.Audio429013_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress keeps its spinner running; the PLAYLIST_EXPANDED broadcast
            // stops it.
            if (Audio429013_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Shows a content ad in its layout slot; onDelayedAdLoad does the same later.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout);

        // The rotation is read once here.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 means no accent color was given, so the toolbar theme supplies the colors.
        applyThemeColors(-1);
    }

    /**
     * Fills the content ad slot again once the delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout);
    }

    /**
     * Called with colors sampled for the toolbar; -1 for bgColor leaves the controls background
     * alone.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int actionBarColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        // actionBarColor is passed even when it is -1, in which case applyThemeColors falls back
        // to the theme.
        applyThemeColors(actionBarColor);
    }

    /**
     * Works out the active and inactive tints and applies them to the controls. Example: with an
     * accent color given, active is that color and inactive is the theme's secondary text color,
     * falling back to active.
     */
    private void applyThemeColors(int accentColor) {
        //  -1 means no color was given, so take it from the toolbar theme
        if (accentColor == -1) {
            // With no accent and no toolbar theme, activeIconColor keeps its previous value.
            int themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                activeIconColor = accentColor;
            }
        } else {
            activeIconColor = accentColor;
        }

        // Inactive starts equal to active and is replaced only when a toolbar theme exists.
        inactiveIconColor = activeIconColor;

        int themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeIconColor);
        }

        // Play, pause, title, times, previous and next take the active tint.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeIconColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeIconColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateModeIcons re-tints them for the
        // current modes.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeIconColor);
        }
    }

    /**
     * Supplies this screen's layout to the base activity's setContentView hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds an OK/Cancel dialog; the same click listener serves both buttons and the cancel
     * listener covers back or touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * The spinner is shown by expanding the refresh item's action view. If the menu is not built
     * yet, the request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    /**
     * Collapses the spinner if the item exists and clears any remembered request either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    //  Brings the newly loaded playlist in line with the one held by the audio service
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens until the service is bound and a playlist is given.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                // A service list that is not the same playlist as this screen's is only replaced
                // when it matches the new one; otherwise the service keeps playing its own list
                // untouched.
                if (!serviceList.isSameAs(playlist)) {
                    // Returning here skips setPlaylist, so another screen's playback is not
                    // disturbed.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    //  Same as existing list, so restore current selection
                    int pos = serviceList.getCurrentIndex();
                    // The service's index is used unless it is -1 or no longer points at the
                    // service's current item; then the item is searched for, first by identity,
                    // then by uri. Example: the playing item moved from index 5 to 2 in the new
                    // list, so indexOf yields 2.
                    if (pos == -1 ||
                            !AudioItem.areSame(serviceList.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null) {
                            pos = newPlaylist.indexOf(savedItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(savedItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves its selection unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new list takes the service's playback state so rows show the right status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service gets the new list and restarts from position 0 when it next plays.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's replies to LOAD, EXPAND and SAVE, and its errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Loaded successfully
                boolean serviceHasSamePlaylist = true;

                // Worked out before playlist is replaced, so it compares the service's list with
                // the old one. It is true when the service has no list, and false when the service
                // is not bound.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    serviceHasSamePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                // The loaded list comes from the manager's static slot; a null list leaves the
                // screen as it was.
                Playlist newPlaylist = Audio429013_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored repeat and shuffle modes win over those saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    // Must run before refreshPlaylistView so the selection it restores is drawn.
                    syncWithService(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // The loaded list is written back through the manager after the stored modes
                    // are applied.
                    savePlaylist();

                    // When the service held this screen's previous list, it is handed the new one
                    // even if syncWithService returned early.
                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws the controls and resumes blinking if the service is paused on this
                    // list.
                    refreshPlayerUi();
                    if (audioService != null && isCurrentPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not loaded, so expand
                expandPlaylist();

            } else if ("com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //  Expanded successfully
                boolean serviceHasSamePlaylist = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)));

                // The expanded list gets the same handling as a loaded one, except the manager has
                // already saved it and the controls are not refreshed here.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio429013_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    syncWithService(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even if no list was returned.
                stopRefreshAnimation();

            } else if ("com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //  Saved successfully

            } else if ("com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.broadcast.ERROR".equals(action)) {
                //  The status tells which operation failed
                String name = intent.getStringExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.STATUS");
                // A broadcast without a status is ignored; an unknown status name makes valueOf
                // throw.
                if (name != null) {
                    // Only a failed expansion needs action, to stop the spinner it started.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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
     * Shows the current playlist, restores the saved scroll position, then handles any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later given each new playlist instead of being replaced.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio429013));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by savePlaylistState, or 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both a playlist and a bound service; otherwise onServiceConnected
        // handles it.
        if (playlist != null && audioService != null) {
            // A requested track is played only if the service is stopped, or paused on another
            // list, so ongoing playback is not taken over. The request is used up either way.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Without auto-play the method ends here and the flag stays as it is.
                if (!autoPlayFirst) {
                    return;
                }
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            // Reached only when something could have been auto-played, and keeps it from happening
            // again.
            autoPlayFirst = false;
        }
    }

    /**
     * Selects the track at index and asks the service to play it from the start.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The selection changes even when no item is found below.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so an index it cannot resolve, or a missing adapter,
        // stops here without starting playback.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem == null) {
            return;
        }

        // Without a bound service nothing is sent.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Resuming is turned off so the service starts this track fresh.
            audioService.setResuming(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;
            // If the binding has not completed, the play intent doubles as the bind intent and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Hears the RINGTONE_SET and ERROR broadcasts registered in onStart; it takes no action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.DJ.Slo.Gelanggang.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Builds a row's context menu: the group id picks the action and the item id carries the row
     * position for onContextItemSelected.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info appears only when an item exists at the position.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasTelephony()) {   //    Only show if the device has a telephony device
                    menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            //  The cache and playback items, each where its handler in onContextItemSelected acts
            if (item != null) {
                // Without a bound cache service the state is treated as NONE.
                CacheItem.CacheState cacheState = (cacheService != null)
                        ? cacheService.getCacheItem(item.uri).state : CacheItem.CacheState.NONE;
                // Queued and downloading both count as a download in progress.
                boolean downloading = (cacheState == CacheItem.CacheState.QUEUED
                        || cacheState == CacheItem.CacheState.DOWNLOADING);
                boolean cached = (cacheService != null && cacheService.isCached(item.uri));
                // Download entries appear only for cacheable, non-stream items that are neither
                // downloading nor already cached.
                if (item.isCacheable() && !item.source.isStream() && !downloading && !cached) {
                    menu.add(MENU_GROUP_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Current means the service plays this list and the row is its current track;
                // isCurrentPlaylistActive guarantees audioService is non-null when this is true.
                boolean current = (isCurrentPlaylistActive() && playlist.isCurrentIndex(position));
                // Play is offered unless this row is the one playing.
                if (audioService != null && !(current && audioService.isPlaying())) {
                    menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                // Pause appears only for the playing row; stop for the current row whenever the
                // service is not stopped.
                if (current && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && !audioService.isStopped()) {
                    menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                // Rewind appears when the current row has a loaded track, or when the cache
                // service tracks the item and so may hold saved progress.
                if ((current && audioService.hasTrack())
                        || (audioService != null && cacheService != null && cacheService.isTracked(item.uri))) {
                    menu.add(MENU_GROUP_RESTART, position, 0, R.string.audio_context_menu_rewind);
                }
                // Deleting the download is offered only for cached items.
                if (cached) {
                    menu.add(MENU_GROUP_REMOVE_CACHED, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Runs the action for a chosen context-menu entry; the group picks the action and the item id
     * is the row position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean result = false;

        // An item id of -1 carries no row, so the base class handles it.
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Shows the progress dialog; onPrepareDialog starts the fetch for trackInfoItem.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                // With the write-settings grant, the storage permission check comes next; without
                // it, the user is first sent to the settings screen.
                case REQUEST_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, index);
                        }
                    }
                    result = true;
                    break;
                case REQUEST_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION, index);
                        }
                    }
                    result = true;
                    break;
                case REQUEST_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(REQUEST_ALARM, index);
                        } else {
                            requestWriteSettings(REQUEST_ALARM, index);
                        }
                    }
                    result = true;
                    break;
                // Shares describeTrack's text; an empty description falls back to listening_to
                // with the app label name.
                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        String name = null;

                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                name = describeTrack(selectedItem);
                                if (name.length() == 0) {
                                    name = getString(R.string.listening_to, AccentColors.getName(this, appLabelId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, name);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                // Downloads the track and plays it once the download finishes, by handing the
                // cache a PendingIntent that starts playback.
                case MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // two requests with equal intents do not replace each other.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // The play intent names the service class directly and carries the
                            // index, playlist id, manager action prefix and title.
                            Intent playIntent = new Intent("com.DJ.Slo.Gelanggang.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                            playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio429013_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TITLE", title);
                            }

                            // A second PendingIntent, wrapping a load of this screen's playlist
                            // file, rides along in the play intent.
                            Intent loadIntent = Audio429013_PlaylistManager.createLoadIntent(this,
                                    Audio429013_PLAYLIST_FILENAME);
                            playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // The play intent is wrapped for the cache to fire later; a null
                            // result means the service could not be reached, and a toast says so.
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // The bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY set starts it.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingPlay);
                                } else {
                                    Intent downloadIntent = new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;
                // Download only: queued with the bound service, or started by intent with AUTOPLAY
                // false.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                // Play and resume both go through playTrack, which starts the track from position
                // 0.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                // Acts only on the current row of the list the service is playing, so a stale menu
                // cannot pause another track.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResuming(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    result = true;
                    break;
                // Stop follows the same rule as pause.
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResuming(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    result = true;
                    break;
                // On the playing row, seeks to 0 and clears the cached progress; on any other row,
                // only clears the cached progress.
                case MENU_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResuming(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }

                        // Rows show progress, so the list is redrawn after either change.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                // Deletes the cached copy through the bound service or a DELETE intent.
                case MENU_GROUP_REMOVE_CACHED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }

        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Registered in onStart for the cache status broadcasts; it takes no action on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Checks the storage permission and either asks for it or starts the sound setter. The
     * REQUEST_ code is the permission request code, so onRequestPermissionsResult knows which
     * sound was asked for.
     */
    private void startSaveWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingPosition = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Until the permission is granted the request stays pending.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When Android says an explanation is due, a dialog explains first; OK asks for the
            // permission and any other choice drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio429013.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });

            } else {
                // Otherwise the system permission prompt is shown straight away.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {
            // With the permission granted, request codes map to sound types: 1 to 1, 2 to 2, 3 to
            // 4.
            switch (type) {
                case REQUEST_RINGTONE:
                    startSetRingtone(RINGTONE_TYPE_RINGTONE, position);
                    break;
                case REQUEST_NOTIFICATION:
                    startSetRingtone(RINGTONE_TYPE_NOTIFICATION, position);
                    break;
                case REQUEST_ALARM:
                    startSetRingtone(RINGTONE_TYPE_ALARM, position);
                    break;
            }
            // Done, so the pending request is dropped.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Finishes a permission request. The position comes from pendingPosition, saved before the
     * prompt; a refusal does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(RINGTONE_TYPE_RINGTONE, pendingPosition);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(RINGTONE_TYPE_NOTIFICATION, pendingPosition);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(RINGTONE_TYPE_ALARM, pendingPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    //  Define the Service connection to track the state of the Audio Service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cName, IBinder binder) {
            // The service is taken from the binder's reference; later checks allow for it being
            // null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            //    Refresh the controls now that the service is available
            refreshPlayerUi();

            // Blinking resumes if the service is paused on this screen's list.
            if (audioService != null && isCurrentPlaylistActive() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Matches up the two playlists: a non-empty service list that matches this one
            // replaces it, so both share one object; an empty or missing service list is given
            // this one.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // The adapter is pointed at the same object so rows reflect the service's
                    // state.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setResuming(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResuming(false);
                }

                // Here an explicit auto-play track is played regardless of the service's state,
                // unlike in refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;

                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Re-tints the indicators now that the service can supply modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    //    Implementation of a ServiceConnection to track the state of the Cache Service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cName, IBinder binder) {
            // Points the cache at its file and merges this screen's cache file into it, in that
            // order, before reconciling.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCacheFile(CACHE_FILENAME);
            cacheService.loadAndMerge(SCREEN_CACHE_FILENAME);

            //  The cache can be asked now, so bring its records in line with the files and playback
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields through this reference.
            cacheTask.activity = Audio429013.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheBinding is also cleared on disconnection.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Reconciles the cache service's records with the files on disk and with playback, off the
     * main thread, and redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio429013 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean needRefresh = false;

            // Nothing is checked without a playlist and a bound cache service.
            if (playlist != null && activity.cacheService != null) {
                boolean cacheAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // With the audio service bound, playback states are reconciled as well as pins.
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the playing
                    // item, so no row counts as current.
                    AudioItem playingItem = (sameList ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    needRefresh = false;
                    // Cancelling, which onStop does, ends the loop at the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;
                        boolean currentItem = item.matches(playingItem);

                        // Only items the cache tracks have records to check.
                        if (activity.cacheService.isTracked(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                            // A pinned item loses its pin when storage is unavailable or its file
                            // is missing.
                            if (cacheItem.pinned) {
                                if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.cachePath))) {
                                    activity.cacheService.setItemPinned(path, false);
                                    needRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unpinned downloaded item is pinned if its file exists;
                                // otherwise its state resets to NONE.
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.cachePath)) {
                                    activity.cacheService.setItemPinned(path, true);
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                needRefresh = true;
                            }

                            // The state was read before the updates above, so it is the one found
                            // at the start of this item.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are queued again when downloading is allowed.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isStream()) {
                                    //  Restart the queued download
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state ==
                                    CacheItem.CacheState.STREAMING) && (!sameList || !currentItem)) {
                                //  Inconsistent state, set to stopped
                                activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                needRefresh = true;
                            }
                        }

                        // The playing item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and left alone when stopped.
                        if (sameList && currentItem) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                state = (activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(path, state);
                            needRefresh = true;
                        }
                    }

                } else {
                    // Without the audio service, only pins are reconciled.
                    int count = activity.playlist.size();
                    needRefresh = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;

                        if (activity.cacheService.isTracked(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                            // A pinned item with its file present needs no change and is skipped.
                            if (cacheItem.pinned) {
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.cachePath)) {
                                    continue;
                                }
                                activity.cacheService.setItemPinned(path, false);
                            } else {
                                // Unpinned items that are not fully downloaded are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.cachePath)) {
                                    activity.cacheService.setItemPinned(path, true);
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            // Every item that reaches here was changed, so the list needs
                            // redrawing.
                            needRefresh = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws on the main thread only if the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the managed dialogs; their content is filled in onPrepareDialog each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // An indeterminate spinner shown while a track's details are fetched.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and drops the dialog so it is built
                        // fresh next time; without a running task nothing is done.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            Audio429013.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing. For the info dialog it fills every section; for the progress
     * dialog it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The fields are filled only while the dialog is meant to be shown and its view
            // exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text are shown together when its string is
                // non-empty and hidden together otherwise; album, year, shoutcast and description
                // follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The scroll offset is restored only in this branch, so a dialog without a
                // description always opens at the top.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        //  Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting waits until the view is laid out, since scrollTo before layout
                        // would be lost.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // No item means nothing to fetch, and an error is shown instead.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Streams fetch metadata when their url is not the last bad one; for the last bad
                // url, empty metadata is shown at once.
                if (audioItem.source.isStream()) {
                    if (isNewBadUrl(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        MetadataFetchTask task = new MetadataFetchTask(new ShowTrackInfoResultListener(this, audioItem));
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }

                // Non-stream items report through TrackInfoReceivedListener: assets through
                // AssetInfoTask, others through StreamMetadataTask.
                trackInfoItem = audioItem;
                InfoListener listener = new TrackInfoReceivedListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String fileName = audioItem.uri;
                        // After a recreation the list may still be loading; each list of this
                        // screen takes its key as its folder.
                        String folder = playlist != null ? playlist.folder : PLAYLIST_LABEL;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // When the asset cannot be opened, the fetch state is cleared and an empty
                        // info dialog is posted instead.
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowEmptyTrackInfoRunnable(this, audioItem));
                        }
                    }
                    return;
                }

                StreamMetadataTask task = new StreamMetadataTask(listener);
                infoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // Posted through the handler, so the error shows after this method returns.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Overridden with an empty body, so leaving the screen by Home triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
        //  Do nothing
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The list position is saved every time the screen leaves the foreground, after the base
        // onPause.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Saves the info dialog state and screen flags so onCreate can rebuild them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending; onCreate then sets trackInfoPending.
        if (trackInfoItem != null) {
            outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(INSTANCE_LAST_BAD_7_HTML, lastBadUrl);

        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Spinner, refresh-item and expandability flags, plus the title text, are carried across
        // too.
        outState.putBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with the share icon; when sharing is off it
        // is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        //  Set the refresh icon in the action bar
        if (needRefreshAction) {
            // The refresh item is kept only for expandable playlists, and a spinner requested
            // earlier starts now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            // Clearing the field makes later spinner requests be remembered instead of shown.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is checked unless the stored mode is ONE_TRACK or ALL_TRACKS.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the return from the write-settings screen; the result code is ignored and
     * canWriteSettings is checked afresh.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // A pending sound request resumes through startSaveWithPermission, which still
                // checks the storage permission.
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    //      Restart the pending request
                    startSaveWithPermission(pendingRequestCode, pendingPosition);
                }

            } else {
                // Without the grant the pending request is dropped.
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles options menu items; a false result passes the item to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;

        switch (id) {
            case R.id.shuffle_mode_off:
                // Shuffle changes return false, so the base class also sees the item.
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                result = false;
                break;
            // Repeat changes need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_off:
                //  Turn repeat off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                //  Turn repeat playlist on
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                //  Turn single repeat on
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can restore it.
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }
            case R.id.share: {
                String name = "";

                // Share text comes from the service's now-playing text, with a remote item's uri
                // appended; without a service track it comes from this screen's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        name = getString(R.string.listening_to, title);
                    }

                    AudioItem currentAI = audioService.getCurrentItem();
                    if (currentAI != null && currentAI.isRemote()) {
                        if (name.length() > 0) {
                            name += " ";
                        }
                        name += currentAI.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    name = describeTrack(playlist.getCurrentItem());
                }

                // An empty result falls back to listening_to with the app label name.
                if (name.length() == 0) {
                    name = getString(R.string.listening_to, AccentColors.getName(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, name);

                startActivity(shareIntent);
                result = true;
                break;
            }
            // Stop goes to the service whichever playlist it holds.
            case R.id.stop: {
                Intent intent = null;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio429013.this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            // This item shows the no_current_track message and does nothing else.
            case R.id.goto_current_track: {
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                result = true;
                break;
            }
            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Coming back from the stopped state, an expandable list is refreshed according to the
     * manager's saved status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus state = Audio429013_PlaylistManager.readStatus(this);
            // EXPANDED leads to a fresh expansion; SAVED leads to a load with the one-day limit;
            // any other status does nothing.
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds both services and registers every receiver; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while one is already under way.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.DJ.Slo.Gelanggang.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound when not already bound; its connection starts CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts for state, text, position, track and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DJ.Slo.Gelanggang.broadcast.STATE_CHANGED");
            filter.addAction("com.DJ.Slo.Gelanggang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.DJ.Slo.Gelanggang.broadcast.POSITION_CHANGED");
            filter.addAction("com.DJ.Slo.Gelanggang.broadcast.TRACK_CHANGED");
            filter.addAction("com.DJ.Slo.Gelanggang.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DJ.Slo.Gelanggang.AudioCache.broadcast.STATUS_CHANGE");
            // The cache filter takes each action name under the AudioCache broadcast prefix as
            // well as STATUS_CHANGE.
            for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED",
                    "ERROR", "LOADED", "SAVED"}) {
                filter.addAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Sound setter results.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.DJ.Slo.Gelanggang.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager replies; they arrive only while this receiver is registered.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may not be bound yet, in which case this shows the no-track state until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds, unregisters and clears view
     * references, undoing onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio429013_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind request is pending, and clears both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next lookups find the current layout's views.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed on stop; an expansion still running restarts it in onCreate or
        // when its broadcast arrives.
        stopRefreshAnimation();
    }

    /**
     * Marks that the framework is keeping a non-configuration instance; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any fetch, drops the item and service references and stops the blinker before the
     * base class finishes.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        blinker.stop();

        super.onDestroy();
    }
}
