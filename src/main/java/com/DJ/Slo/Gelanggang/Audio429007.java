/*
 * Shows a list of audio tracks with a playback bar and keeps it in step with a bound AudioService
 * that plays the list and a bound AudioCacheService that downloads tracks. onStart binds both
 * services and registers four local broadcast receivers; onStop saves an expandable list, unbinds
 * and unregisters them. The list is either built here from resource arrays or loaded and expanded
 * by Audio429007_PlaylistManager, whose broadcasts hand it back through a static slot. Row taps,
 * context items and buttons become service intents, and ringtone items pass permission steps keyed
 * by request codes 1 to 3 and 50. Shuffle and repeat modes persist in shared preferences.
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

/**
 * The activity is its own click listener for the control buttons, and PlaylistAdapter calls back
 * into it for row taps (onItemClick) and for filling a row's context menu (populateContextMenu).
 * The chosen context item then comes back through onContextItemSelected, with the row index as its
 * item id.
 */
public class Audio429007 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private boolean retainingConfig;
    /**
     * The list the screen shows. It is replaced when the playlist manager delivers a loaded or
     * expanded list, and swapped for the service's own instance in onServiceConnected when the two
     * match, so the rows follow the service's current index.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * When true, the first track is played once both the service and the list are present:
     * onServiceConnected and refreshPlaylistView each play index 0 and clear it. A non-negative
     * autoPlayTrack is handled instead and clears this flag too.
     */
    private boolean playFirstPending;
    private CacheBinding pendingCacheOp;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and comparing it with R.string.no_track decides whether the service's
     * now-playing text or an empty stopped title may replace what is shown.
     */
    private String statusText;
    /**
     * Set from AccentColors.getDefault in onCreate; -1 means not chosen yet. Share actions fall
     * back on AccentColors.getName(this, appNameRes) when no track text can be built.
     */
    int appNameRes = -1;
    /**
     * Ringtone request waiting on permissions, paired with the list index below: 1 ringtone, 2
     * notification sound, 3 alarm sound. Both stay set across the rationale dialog, the runtime
     * permission request and the system settings screen, and each path that finishes or abandons
     * the request puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True while track info dialog 2 is open; both of its dismiss paths clear it. It is saved
     * across recreation, where it makes onCreate load the playlist with a max age of 0 and makes
     * onPrepareDialog refill the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Broadcast manager for receiving local broadcasts
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The requested stream type from PodcastPreferences
     */
    private PlayerType audioStreamType = PlayerType.STREAM;
    /**
     * Set by showRefreshSpinner when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu starts the spinner as soon as it has found the item; hideRefreshSpinner
     * clears it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null;
     * onCreate sets it for a list that needs expanding.
     */
    private boolean needRefreshAction;
    private int toolbarColor;

    /**
     * A reference to the toast being displayed
     */
    private Toast toast = null;

    /**
     * Normal tint for active controls and inactive tint for shuffle and repeat while off. Both
     * start equal and are replaced by applyThemeColors once onCreate or the toolbar swatch
     * supplies a colour.
     */
    private int normalIconColor = 0xdfffffff, inactiveIconColor = 0xdfffffff;

    /**
     * The AudioService instance that controls playback
     */
    private AudioService audioService;
    /**
     * bindRequested is set as soon as bindService is called, serviceBound only once the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true, so a
     * bind still waiting for its connection is undone as well.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;

    /**
     * The AudioCacheService instance that manages cache status and operations
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags gate the matching context menu items and their handlers; shareAsAction keeps the
     * share item on the toolbar instead of removing it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started anew each time the cache service connects and cancelled in onStop; its loop checks
     * for cancellation on each track.
     */
    private Audio429007.CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private View trackInfoView;
    /**
     * Scroll offset of the description in dialog 2. It is read from the ScrollView in
     * onSaveInstanceState, reapplied in onPrepareDialog, and reset to 0 whenever fresh info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * These strings feed the sections of dialog 2; onPrepareDialog hides a section with its
     * heading and rule when its string is null or empty. All are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set before showDialog(3), read by onPrepareDialog to
     * start the fetch, cleared when the result is shown or the fetch is cancelled. It is saved as
     * a parcelable, and its presence after recreation makes loadPlaylist use a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch for dialog 3, whichever of the three task types onPrepareDialog started;
     * cancelling dialog 3 or destroying the activity cancels it with interruption.
     */
    BackgroundTask metadataTask;
    /**
     * A stream uri equal to this makes hasNewMetadata false, so onPrepareDialog shows empty
     * metadata for it at once instead of starting a network fetch. volatile makes a write from
     * another thread visible to the main thread; the value is kept across recreation.
     */
    volatile String lastBadUrl;
    private boolean blinkVisible = false;
    /**
     * While playback is paused, each tick flips the current time view between visible and
     * invisible; stopBlinking stops the timer and forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with no looper argument, so it posts to the looper of the thread constructing the
     * activity, the main thread; dialog work from fetch results goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and current time from the service once, then again every 1000 ms
     * while the service reports playing, so it ends by itself on pause or stop. onStop nulls
     * seekBar, which also ends it at its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 means the service has no position; the time then reads "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000); // Iterate every second
                }
            }
        }
    };
    /**
     * Connection to the playback service; it also receives the extra bind that playTrackAt makes
     * when no connection exists yet.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its reference read; later steps test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackControls();
            // A paused service on this list restarts the blinking time, so a recreated screen
            // still shows the paused state.
            if (audioService != null && Audio429007.this.isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Three cases: a service with no list or an empty one takes the activity's; a matching
            // list is adopted from the service, so current index and state come from there and the
            // adapter redraws from it; a different list leaves both untouched. The first two also
            // reset startPosition and resuming.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist so give it the activity's
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResuming(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Playlist from service matches activity's, adopt it
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResuming(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An AutoPlayTrack from the launching intent is played once, now that the service
                // exists, and cancels any pending play-first request; it is reset to -1 so a later
                // reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false; // Setting autoPlayTrack takes precedence over any pending playFirst
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            // The icons are redrawn here because the stored modes may fall back on the service's
            // values, which become available only now.
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; each connect points the service at its data files and
     * starts a new CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio429007_cache.dat");
            // Now the cache can be asked, its records are brought in line with the files and
            // with playback.
            cacheSyncTask = new CacheSyncTask();
            // The task reads all activity state through this field, so it has to be set before
            // execute.
            cacheSyncTask.activity = Audio429007.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheOp = null;
        }
    };
    /**
     * True when the track arrays need expanding by the playlist manager. It picks loading over
     * building in place in onCreate, and makes onRestart reload and onStop save the list. Saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 when absent; played by whichever
     * of onServiceConnected or refreshPlaylistView first finds both service and list, then reset
     * to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * Builds the share and now-playing line. Title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)"; a remote item also gets " " plus its uri. Without a title only the uri is used.
     * A non-empty result is wrapped in R.string.listening_to; an empty one is returned as is.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item !=null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean haveArtist = (artist != null && artist.length() > 0);
                final boolean haveAlbum = (album != null && album.length() > 0);
                final boolean haveYear = (year != null && year.length() > 0);

                // A present artist opens the bracket and album and year follow after ", "; without
                // an artist the album leads. Only a year gives "Song (1999)"; album "B" with year
                // "2001" and no artist gives "Song (B, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                // The uri is appended only for remote items and only on this titled branch; the
                // untitled branch below uses the uri alone, remote or not.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                final String srcUri = item.uri;
                if (srcUri != null && srcUri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty string comes back unwrapped so callers can test its length and substitute the
        // app name.
        return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
    }

    /**
     * Both values are stored first because the dialog listener and onRequestPermissionsResult run
     * later and read them instead of the arguments. Without the storage permission the user gets
     * either an explanation dialog or the system request; with it the ringtone service starts at
     * once.
     */
    private void applyRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // We need to confirm that we have permission to write external storage
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the permission was refused before, so an explanation is shown before
            // asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to the file system
                final String perReq = getString(R.string.file_save_permission_request);
                showPermissionDialog(perReq,
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode travels as the request code, so
                                        // onRequestPermissionsResult can map it back to a ringtone
                                        // type and use the stored index.
                                        ActivityCompat.requestPermissions(Audio429007.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, drops the pending
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // We already have permission
            switch (requestCode) {
                // Request code to ringtone type: 1 TYPE_RINGTONE, 2 TYPE_NOTIFICATION, 3
                // TYPE_ALARM. Any other code starts nothing but still clears the pending values
                // below.
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list file, passing max_age_ms in the
     * MAX_AGE_MILLISECS extra. Callers pass 0 when track info has to be reshown and 1000*60*60*24
     * = 86,400,000 ms, one day, otherwise. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, the latter handled by expanding.
     */
    private void loadPlaylist(long max_age_ms) {
        Intent intent = new Intent("com.DJ.Slo.Gelanggang.Audio429007.PlaylistManager.action.LOAD", null, this,
                Audio429007_PlaylistManager.class);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", "Audio429007_playlist.json");
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_ms);

        startService(intent);
    }

    /**
     * Receives a fetch result: clears the task and the pending track, then posts the dialog work
     * to handler so it runs on the activity's thread, whatever thread delivered the result.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    Audio429007.this.removeDialog(3);
                    // Compared by reference with TrackMetadata.empty(), the value passed when
                    // nothing was fetched; only other metadata fills the stream section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A song title from the stream goes under the track title after a blank
                        // line: title "Radio" and song "Song" give "Radio", an empty line, then
                        // "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator
                                    + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any status other than 0 reads as online.
                        final String status = Audio429007.this.getString(
                                (metadata.status != 0) ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline);

                        // Five lines in order: status, current and unique listeners, peak
                        // listeners, max listeners, bitrate.
                        trackInfoShoutcast = status + lineSeparator
                                + Audio429007.this.getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + lineSeparator
                                + Audio429007.this.getString(
                                        R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineSeparator
                                + Audio429007.this.getString(
                                        R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineSeparator
                                + Audio429007.this.getString(
                                        R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result opens the dialog at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog(2) builds the dialog in onCreateDialog; every call then
                    // refills it in onPrepareDialog from the fields set above.
                    Audio429007.this.showDialog(2);

                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * The track info helpers call these three: forget the finished fetch, show the dialog from its
     * top, forget the track whose info was asked for.
     */
    void clearTrackInfo() {
        metadataTask = null;
    }

    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    void closeTrackInfoPanel() {
        pendingTrack = null;
    }

    /**
     * SHUFFLE keeps the current drawable and takes the normal tint; every other order resets the
     * drawable and takes the inactive tint. A missing view is skipped.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder orderMode) {
        final ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (orderMode) {
                case SEQUENTIAL: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    img.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The activity's list takes the order first and is shuffled for SHUFFLE; the service's list
     * then takes it and is shuffled only when its order differs from the activity's, so a list
     * just shuffled above keeps that order on both sides. The choice is stored, and a toast shows
     * only for a non-empty message.
     */
    private void setShuffleMode(Playlist.PlaybackOrder orderMode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = orderMode;
            if (orderMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = orderMode;
            if (orderMode == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(orderMode);

        // Save the playback mode preference
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored as the enum name and read back with valueOf, which throws
                // IllegalArgumentException for an unknown name, so renaming a constant breaks
                // stored values.
                prefsEditor.putString("PLAYLIST_MODE", orderMode.name());
                // commit writes to disk before returning.
                prefsEditor.commit();
            }
        }

        // Display toast message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Service first, then the activity's list; unlike shuffle, no order changes. The mode is
     * stored the same way as shuffle, under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the repeat mode preference
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Display toast message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any other mode get the plain repeat drawable with the inactive tint; ONE_TRACK gets
     * the repeat-one drawable and ALL_TRACKS the plain one, both ending with the normal tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case OFF: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * populateContextMenu adds every item with the row index as item id and the action as group
     * id, so itemId is the list index and the group picks the action. An item id of -1 and unknown
     * groups go to the superclass; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int listIndex;
        final int itemId = item.getItemId();
        if (itemId != -1) {
            listIndex = itemId;
            switch (item.getGroupId()) {
                // Each ringtone kind needs two permissions in turn: write settings, through the
                // system screen with result code 50, and then storage, through
                // applyRingtoneWithPermission.
                case 1: // Set as ringtone
                {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(1, listIndex);
                        } else {
                            requestWriteSettingsPermission(1, listIndex);
                        }
                    }
                    break;
                }

                case 2: // Set as notification sound
                {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(2, listIndex);
                        } else {
                            requestWriteSettingsPermission(2, listIndex);
                        }
                    }
                    break;
                }

                case 3: // Set as alarm sound
                {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(3, listIndex);
                        } else {
                            requestWriteSettingsPermission(3, listIndex);
                        }
                    }
                    break;
                }

                // Shares the row's text from getNowPlayingText as plain text; an invalid row or a
                // missing list gives a toast and no share.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(listIndex);
                            if (track != null) {
                                String text = getNowPlayingText(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AccentColors.getName(this, appNameRes));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio429007.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio429007.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Only records the track and opens progress dialog 3; onPrepareDialog then starts
                // the fetch for it.
                case 6: // Show Track Info
                {
                    if (playlist != null) {
                        final AudioItem selectedTrack = playlist.getItem(listIndex);
                        if (selectedTrack != null) {
                            selectedTrack.source.isStream();
                            pendingTrack = selectedTrack;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Only for a cacheable file that is not a stream: the cache service downloads it
                // and is handed a PendingIntent that plays it.
                case 11: // Cache and play when finished
                {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(listIndex);
                        if (track != null && track.isCacheable() && !track.source.isStream()) {
                            // Request code for the play PendingIntent; a fresh number per request
                            // keeps two pending plays from matching each other, since
                            // PendingIntent matching ignores extras.
                            final int notifyId = IdGenerator.next();

                            // Create the intent to start playing when caching completes

                            final Playlist pl = playlist;
                            final String title = track.title;
                            // The play intent names the track by index, playlist id and manager
                            // prefix so the service can find it without this activity.
                            final Intent playIntent = new Intent(
                                    "com.DJ.Slo.Gelanggang.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX", listIndex);
                            playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio429007_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TITLE", title);
                            }

                            // Create a playlist load intent which is passed along with the play intent
                            final Intent plIntent = Audio429007_PlaylistManager.createLoadIntent(
                                    this, "Audio429007_playlist.json");
                            // A second PendingIntent, which starts a load of the list file, rides
                            // inside the play intent so the list can be loaded again when playback
                            // starts later.
                            final PendingIntent ppIntent = PendingIntent.getService(
                                    this, IdGenerator.next(), plIntent, 0);
                            playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_LOAD_INTENT", ppIntent);

                            final PendingIntent piPlay = PendingIntent.getService(this,
                                    notifyId, playIntent, 0);
                            if (piPlay != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent carrying the uri, the
                                // autoplay flag and the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(
                                            track.uri, false, true, piPlay);
                                } else {
                                    // Call the cache service to download and play when finished
                                    final Intent iDownload = new Intent(
                                            "com.DJ.Slo.Gelanggang.AudioCache.action.DOWNLOAD", null,
                                            Audio429007.this.getApplicationContext(),
                                            AudioCacheService.class);
                                    iDownload.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI",
                                            track.uri);
                                    iDownload.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", true);
                                    iDownload.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY_INTENT",
                                            piPlay);
                                    Audio429007.this.startService(iDownload);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio429007.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Queues a download without playing, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12: // Cache for playback later
                {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(listIndex);
                        if (track != null && track.isCacheable() && !track.source.isStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(track.uri);
                            } else {
                                final Intent iDownload = new Intent(
                                        "com.DJ.Slo.Gelanggang.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                iDownload.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", track.uri);
                                iDownload.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", false);
                                startService(iDownload);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound service; nothing is sent otherwise.
                case 13: // Cancel download
                {
                    if (playlist != null && cacheService != null) {
                        final AudioItem track = playlist.getItem(listIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }

                // Both groups play the row.
                case 14: // Play
                case 15:
                {
                    playTrackAt(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the service holds this list and the row is its
                // current track; other rows are ignored. startPosition and resuming are reset
                // before the intent goes out.
                case 16: { // Playback - Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(listIndex)) {
                                audioService.startPosition = 0;
                                audioService.setResuming(false);
                                final Intent intent = new Intent(
                                        audioService.getPauseAction(), null,
                                        Audio429007.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 17: { // Playback - Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(listIndex)) {
                                audioService.startPosition = 0;
                                audioService.setResuming(false);
                                final Intent intent = new Intent(
                                        audioService.getStopAction(), null,
                                        Audio429007.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // On the playing row the service seeks to 0 and the stored cache progress is
                // reset; on any other row only the stored progress is reset, which needs the cache
                // service. The adapter then redraws so the row's progress changes.
                case 18: { // Rewind
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.startPosition = 0;
                            audioService.setResuming(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(listIndex), 0);
                            }
                            needUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(listIndex), 0);
                                needUpdate = true;
                            }
                        }

                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Removes the cached file through the bound service or a DELETE intent.
                case 19: { // Cache - Delete Cached Item
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(listIndex);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(track.uri);
                            } else {
                                final Intent iDelete = new Intent(
                                        "com.DJ.Slo.Gelanggang.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                iDelete.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", track.uri);
                                startService(iDelete);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The menu is inflated, then trimmed: share is kept as a toolbar icon or removed, and refresh
     * is kept only when needRefreshAction is set. The refresh item is remembered for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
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

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Shows the content ad in its layout once the delayed ad load runs.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(
                R.id.contentAdLayout));
    }

    /**
     * Shuffle items leave handled false, so the superclass also receives them; repeat items count
     * as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        final Playlist.PlaybackOrder playbackOrder;
        final Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(playbackOrder, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(playbackOrder, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            // Saves the scroll position and list state, then re-expands the list from its
            // resources with the spinner showing.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(Audio429007.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            Audio429007.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Text source in order: the service's now-playing text unless it is R.string.no_track,
            // plus the uri of a remote current item; else the activity's current item; else the
            // app name. This item always starts a plain text share.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AccentColors.getName(this, appNameRes));
                }
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every item uses the row index as item id and a group number that onContextItemSelected maps
     * back to an action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, and 11 to 14 and 16
     * to 19 for cache and playback.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int listIndex) {
        // Do nothing if there is no valid track at that list index
        if (playlist == null || !playlist.isValidIndex(listIndex)) {
            return;
        }

        final AudioItem track = playlist.getItem(listIndex);

        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            // The ringtone item appears only where telephony exists.
            if (hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
        }

        // The cache and playback items, each where its handler in onContextItemSelected acts.
        if (track != null) {
            // Without a bound cache service the state counts as NONE and nothing counts as cached,
            // so only the two download items can appear.
            final CacheItem.CacheState cacheState = (cacheService != null)
                    ? cacheService.getCacheItem(track.uri).state : CacheItem.CacheState.NONE;
            final boolean downloading = cacheState == CacheItem.CacheState.QUEUED
                    || cacheState == CacheItem.CacheState.DOWNLOADING;
            final boolean cached = cacheService != null && cacheService.isCached(track.uri);
            if (track.isCacheable() && !track.source.isStream() && !downloading && !cached) {
                menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
            }
            if (downloading) {
                menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
            }
            // current being true implies audioService is non-null, through isPlayingPlaylist, so
            // the calls on audioService guarded by current never see null.
            final boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(listIndex);
            // Play is offered on every row except the one now playing, and only with a service
            // reference; pause appears only on that playing row.
            if (audioService != null && !(current && audioService.isPlaying())) {
                menu.add(14, listIndex, 0, R.string.audio_context_menu_play);
            }
            if (current && audioService.isPlaying()) {
                menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
            }
            // Rewind appears for the loaded current track, or for any row whose uri the cache
            // service tracks.
            if ((current && audioService.hasTrack()) || (audioService != null
                    && cacheService != null && cacheService.isTracked(track.uri))) {
                menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
            }
            if (cached) {
                menu.add(19, listIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Returns the string used for the activity title for analytics purposes
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio429007_activity_title);
    }

    /**
     * Returns the string used for the activity type for analytics purposes
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns an array of class names for the parent activity lineage
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Indicates if this activity is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Indicates if the parent of this activity can be determined to be reachable
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Indicates if the toolbar control should be automatically created
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen; with the permission now granted, the pending
     * request moves on to the storage step, otherwise it is dropped. The result always reaches the
     * superclass too.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        applyRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the activity's list to the service and starts at its current index, or 0
            // without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(
                            audioService.getPlayAction(), null, Audio429007.this, audioService.getClass());
                    intent.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio429007.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            Audio429007.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this list the service changes track; otherwise only the
                // list's index moves and the rows redraw, with no playback.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(
                            audioService.getPreviousAction(), null,
                            Audio429007.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            Audio429007.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored setting, not the list field, so it agrees with the
                // icon and the menu.
                if (getShuffleModeSetting() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
                final Playlist.RepeatMode playbackMode = getRepeatModeSetting();
                switch (playbackMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio429007_activity_title);

        // The control bar is inflated from its stub before the buttons are looked up;
        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set handlers for the playback control buttons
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

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Later methods call recyclerView.getAdapter() directly, so this view is required in the
        // layout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AccentColors.getDefault(this);
        }

        // Get the saved instance state
        boolean gettingTrackInfo = false;
        final Bundle savedState = savedInstanceState;
        // Restores the dialog text, status line and menu flags written by onSaveInstanceState; a
        // surviving pendingTrack means a fetch was under way.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrack != null);
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // If we were started from elsewhere, get the track index to play if indicated
        final Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is idle, an expandable list is loaded from file and arrives later by
        // broadcast, while any other list is built here from the resource arrays and shown at
        // once. While the manager is busy nothing new starts; its broadcast will deliver the list,
        // and an expansion shows the spinner.
        if (!Audio429007_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio429007_track_types,
                    R.array.Audio429007_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 when track info is on screen or being fetched, otherwise 86,400,000
                // ms.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : 1000 * 60 * 60 * 24);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio429007/playlist_856943_672437_429007";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio429007_track_files,
                        R.array.Audio429007_track_titles,
                        R.array.Audio429007_track_descriptions,
                        R.array.Audio429007_track_types);
                tracks.loadType = Playlist.LoadType.AUTOMATIC;
                tracks.playbackOrder = getShuffleModeSetting();
                tracks.repeatMode = getRepeatModeSetting();
                // The class name as id, the same id expandPlaylist gives its list.
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio429007_track_types,
                        R.array.Audio429007_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio429007_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout) findViewById(
                R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1); // -1 takes the icon color from the toolbar theme
    }

    /**
     * Gives "audio_event": "Audio" lower-cased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Id 2 is the track info dialog, built once around trackInfoView and refilled in
     * onPrepareDialog; id 3 is the indeterminate progress shown during a fetch. Closing dialog 2
     * either way clears showingTrackInfo so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog(3) builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The fetch is cancelled and the service reference dropped before the superclass teardown; the
     * blink timer stops so it no longer touches the view.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * The list position is saved whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current position in the list
        savePlaybackPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream, description) shows with its heading and rule
        // only when its text is non-empty; the title always shows, falling back on
        // R.string.track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View rule, elem;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                elem = trackInfoView.findViewById(R.id.artist_heading);
                rule = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (elem != null) {
                        elem.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (elem != null) {
                        elem.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                elem = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (elem != null) {
                        elem.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (elem != null) {
                        elem.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                elem = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (elem != null) {
                        elem.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (elem != null) {
                        elem.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                elem = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (elem != null) {
                        elem.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (elem != null) {
                        elem.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                elem = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (elem != null) {
                        elem.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, so it takes effect
                        // after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (elem != null) {
                        elem.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch that dialog 3 waits on: a stream goes to MetadataFetchTask, an
            // asset file to AssetInfoTask, any other file to StreamMetadataTask; each gets a
            // listener holding this activity and the track.
            final AudioItem track = pendingTrack;
            if (track != null) {
                final boolean isLiveStream = track.source.isStream();
                if (isLiveStream) {
                    // A live stream whose uri differs from lastBadUrl is fetched; otherwise
                    // empty metadata is shown straight away.
                    if (hasNewMetadata(track.uri)) {
                        pendingTrack = track;
                        final MetadataFetchTask.ResultListener metadataTaskListener =
                                new Audio429007ResultListener(this, track);

                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(
                                metadataTaskListener);
                        metadataTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{track.uri});
                    } else {
                        // A stream whose uri equals lastBadUrl gets the empty metadata straight
                        // away, which shows the title and description only.
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    pendingTrack = track;
                    final InfoListener assetTaskListener = new Audio429007InfoListener(this, track);

                    if (track.isAsset()) { // Asset file
                        final AssetInfoTask assetTask = new AssetInfoTask(assetTaskListener);
                        metadataTask = assetTask;
                        try {
                            // After a recreation the list may still be loading; each list of this
                            // screen takes its key as its folder.
                            String assetFolder = playlist != null ? playlist.folder
                                    : "Audio429007/playlist_856943_672437_429007";
                            String assetPath = track.uri;
                            // The playlist's folder prefixes the uri: folder "F" and uri "a.mp3"
                            // open "F/a.mp3"; a null or empty folder leaves the uri as it is.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            assetTask.execute(
                                    new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // When the asset can't be opened the fetch state is cleared and the
                            // track goes to Audio429007TrackInfoRunnable on the handler.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio429007TrackInfoRunnable(this, track));
                            }
                        }
                    } else { // Audio file
                        final StreamMetadataTask streamTask = new StreamMetadataTask(
                                assetTaskListener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // Without a pending track, Audio429007ToastRunnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio429007ToastRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu item matching the stored shuffle mode, where anything but SEQUENTIAL
     * counts as on, and the stored repeat mode, where any other value counts as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle checkbox states
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                final Playlist.PlaybackOrder playMode = getShuffleModeSetting();
                final MenuItem item = subMenu.findItem(
                        playMode == Playlist.PlaybackOrder.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set repeat mode checkbox states
        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                int id;
                final Playlist.RepeatMode rptMode = getRepeatModeSetting();
                switch (rptMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result from requesting permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 come from applyRingtoneWithPermission; on a grant the ringtone service
        // starts for the stored index. An empty result array, as on a cancelled request, starts
        // nothing. Pending values are cleared in every case.
        switch (requestCode) {
            case 1: // Set ringtone
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: // Set notification sound
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: // Set alarm sound
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list the manager's saved status decides: EXPANDED expands again from
     * resources, SAVED reloads the file with a one-day max age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Audio429007_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is only captured while the info dialog is shown; otherwise the last value
     * is saved. "LastBad7Html" is the key for lastBadUrl and must match onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        audioStreamType = PodcastPreferences.getPlayerType(this);
        // Binds only when no connection exists or is pending; BIND_AUTO_CREATE creates the service
        // if it is not running.
        if (!Audio429007.this.serviceBound && !Audio429007.this.bindRequested) {
            Audio429007.this.bindRequested = true;
            final Intent startIntent = new Intent(
                    "com.DJ.Slo.Gelanggang.audio.action.START", null,
                    Audio429007.this, AudioService.class);
            startIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
            Audio429007.this.bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive playback info broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop nulls the field
            // after unregistering, so a receiver is never registered twice.
            IntentFilter intentFilter = new IntentFilter("com.DJ.Slo.Gelanggang.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register to receive audio cache broadcasts
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.DJ.Slo.Gelanggang.AudioCache.broadcast.STATUS_CHANGE");
            // Eight actions share one prefix: "DOWNLOADED" becomes
            // "com.DJ.Slo.Gelanggang.AudioCache.broadcast.DOWNLOADED".
            for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                    "DELETED", "CANCELLED", "ERROR", "LOADED", "SAVED"}) {
                intentFilter.addAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast." + action);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Register to receive ringtone set broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register to receive playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.DJ.Slo.Gelanggang.Audio429007.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.Audio429007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.Audio429007.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.Audio429007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.Audio429007.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the controls right away; until the service connects they show the disabled,
        // no-track state.
        updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio429007_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // If we have a cache sync task running, cancel it
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the playback service
        if (Audio429007.this.serviceBound || Audio429007.this.bindRequested) {
            // Either flag leads here, so a pending bind is undone as well as an open one.
            Audio429007.this.unbindService(playbackConnection);
            Audio429007.this.serviceBound = false;
            Audio429007.this.bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop receiving playback broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop receiving audio cache broadcasts
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Stop receiving ringtone set broadcasts
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop receiving playlist manager broadcasts
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so later updates look them up again; with
        // seekBar null the progress ticker stops at its next run.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * An rgb of -1 means no toolbar colour, and the control bar keeps its background; textRgb goes
     * to applyThemeColors, where -1 means take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textRgb) {
        if (rgb != -1) {
            this.toolbarColor = rgb;

            final LinearLayout musicControls
                    = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textRgb);
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this answers true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The one listener serves both buttons and switches on which; the cancel listener covers back
     * presses and taps outside.
     */
    private void showPermissionDialog(final String request,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(request)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Expands the refresh action view when the item exists; otherwise startProgressWhenReady is
     * set so onCreateOptionsMenu starts it later.
     */
    private void showRefreshSpinner() {
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Places a list carrying the name, id and stored modes in the manager's last-playlist slot,
     * then sends the track resource array ids to the EXPAND action with SAVE_AFTER_EXPANDING set.
     * The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.DJ.Slo.Gelanggang.Audio429007.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio429007_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio429007/playlist_856943_672437_429007";
        expander.loadType = Playlist.LoadType.AUTOMATIC;
        expander.playbackOrder = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.id = this.getClass().getName();

        Audio429007_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio429007_track_files);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio429007_track_titles);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio429007_track_descriptions);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio429007_track_types);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", "Audio429007_playlist.json");
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise hands it the new list; scrolls back to the saved
     * row; and plays an autoplay or play-first track only when the service is stopped, or paused
     * on another list, so running playback is not interrupted.
     */
    private void refreshPlaylistView() {
        // Make sure our playlist view has been created
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio429007));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, separate from getAppPreferences;
        // savePlaybackPosition writes listIndex there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isPlayingActivityPlaylist
                        = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingActivityPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false; // Setting autoPlayTrack takes precedence over any pending playFirst
            } else if (playFirstPending) {
                final boolean isPlayingActivityPlaylist
                        = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingActivityPlaylist)) {
                    playTrackAt(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Returns the playback mode preferences for the activity
     */
    private SharedPreferences getAppPreferences() {
        // This file holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.DJ.Slo.Gelanggang.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, falling back to the playlist's or the service's
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        // valueOf never returns null, throwing for an unknown name, and getString supplies "OFF"
        // for a missing key, so the fallback to the list, then the service, then OFF applies only
        // when prefs is null.
        final SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Returns the saved shuffle mode, falling back to the playlist's or the service's
     */
    private Playlist.PlaybackOrder getShuffleModeSetting() {
        // Same shape as the repeat setting: "SEQUENTIAL" is the default, and the list, service and
        // SEQUENTIAL fallbacks apply only when prefs is null.
        final SharedPreferences prefs = getAppPreferences();
        Playlist.PlaybackOrder playbackOrder;
        if (prefs != null) {
            playbackOrder = Playlist.PlaybackOrder.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        } else {
            playbackOrder = null;
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Saves the list position and the playlist state
     */
    private void savePlaybackPosition() {
        // The first fully visible row is saved, 0 when none is fully visible; with a list, its
        // state name and current index are stored as well.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Keeps the service on the same track when the manager delivers a new list. Both callers
        // assign playlist = newPlaylist before calling, so isSameAs compares the service's list
        // with the new one. A service holding a different list that doesn't match returns early
        // and is left alone.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used when its item is the one now playing;
                    // otherwise the new list is searched for that item, then for its uri. A track
                    // not found leaves the new list's index unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes the service's playback state before the service receives it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Checks whether the cached file for the given cache entry exists
     */
    private boolean cachedFileExists(final String path) {
        // A null or empty path, or no bound cache service, counts as no file.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * -1 takes the normal colour from the toolbar theme's primary colour; a theme lacking the
     * attribute leaves the previous colour. The inactive colour is the theme's secondary text
     * colour derived from the normal one, or equal to it without the theme. Play, pause, prev,
     * next and the time and title texts take the normal colour; shuffle and repeat take the
     * inactive one.
     */
    private void applyThemeColors(int rgb) {
        if (rgb == -1) {
            int themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                rgb = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                normalIconColor = rgb;
            }
        } else {
            normalIconColor = rgb;
        }
        inactiveIconColor = normalIconColor;

        int themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeId), normalIconColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
    }

    /**
     * Each check has its own toast: external storage must be mounted, a list and a valid row must
     * exist, the track must not be a stream, and a plain ringtone also needs telephony.
     * Notification and alarm sounds go ahead without telephony. The service gets the track, the
     * list's folder and the ringtone type.
     */
    private void startSetRingtoneService(final int listIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(listIndex)) {
                    track = playlist.getItem(listIndex);
                }
                if (track != null) {
                    if (!track.source.isStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(Audio429007.this,
                                    SetRingtoneService.class);
                            serviceIntent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.AUDIO_ITEM", track);
                            serviceIntent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the name of the ringtone type
     *
     * @param ringtoneType ringtone type constant from RingtoneManager
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        // Only the three RingtoneManager types used here have names; any other throws
        // IllegalArgumentException, which the callers don't reach since they pass only those
        // three.
        int typeNameResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameResId);
    }

    /**
     * Determines whether the playback service is using this activity's playlist
     *
     * @return true if the service's playlist matches this activity's playlist
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Shows a message using a toast notification
     *
     * @param message the message to show
     */
    private void showToast(final String message) {
        // One Toast is reused, so a new message replaces the one on screen instead of queueing
        // behind it; empty messages are skipped.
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

    /**
     * statusText is recorded even when the view is missing, so the saved state and later
     * comparisons still see it.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Needs both the timer and the view; the view is made visible because the timer may stop in
     * its hidden phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the service on this list, the bar is enabled, sized to the duration and set to the
     * position, the title and times filled, the ticker started while playing and a seek listener
     * installed. Otherwise everything resets to "0:00", no_track, a disabled bar and the play
     * button, and the rows redraw.
     */
    private void updatePlaybackControls() {
        // Initialize playback control values
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Show the service's text unless another status is already shown
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means no position and shows as progress 0 and "0:00"; a duration of -1
                    // below shows "0:00" the same way.
                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = audioService.getDuration();
                    setTotalTime(
                            (duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // Iterate every second
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onStartTrackingTouch(SeekBar seek) {
                    }

                    public final void onStopTrackingTouch(SeekBar seek) {
                    }

                    // Only user drags seek, so setProgress calls from the ticker and broadcasts
                    // don't turn into seeks; with another list playing, only the time label
                    // follows the drag.
                    public final void onProgressChanged(SeekBar seek, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio429007.this.isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseVisibility(final boolean isPlaying) {
        // Pause shows only when playing and the service is on this list; play shows in every other
        // case. Missing buttons are looked up again and skipped if still absent.
        final boolean isActivityPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActivityPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActivityPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the list's current index, then reads the row's item through the adapter. With a
     * service reference and an item, the service gets the list and a play intent for the index.
     * trackTitleView is nulled so the next title update finds the view anew. Without a connection
     * the play intent is also used to bind, and onServiceConnected then refreshes the controls.
     */
    private void playTrackAt(final int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(listIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResuming(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX", listIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadUrl.
     */
    private boolean hasNewMetadata(final String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Saves the playlist to file
     */
    private void savePlaylistFile() {
        // The list goes into the manager's static last-playlist slot before the SAVE intent
        // starts; the loaded and expanded branches of the receiver below read lists back from the
        // same slot.
        final Intent intent = new Intent(
                "com.DJ.Slo.Gelanggang.Audio429007.PlaylistManager.action.SAVE", null,
                this, Audio429007_PlaylistManager.class);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME",
                "Audio429007_playlist.json");
        Audio429007_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }


    /**
     * The positive button opens the system write-settings screen for this package with request
     * code 50, whose result arrives in onActivityResult; the other paths clear the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int listIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = listIndex;

        // We need to confirm that we have permission to write settings
        final String perReq = getString(R.string.write_settings_permission_request);
        showPermissionDialog(perReq,
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for granting the write settings permission
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.DJ.Slo.Gelanggang"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.DJ.Slo.Gelanggang.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the manager's outcomes: a loaded or expanded list replaces the activity's, a missing
     * file triggers expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.DJ.Slo.Gelanggang.Audio429007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service had no list, or one matching
                // the old list. Only then is it switched to the new list below.
                boolean wasPlaylistForPlayer = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                final Playlist.PlaybackOrder playMode = getShuffleModeSetting();
                final Playlist newPlaylist = Audio429007_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever order and repeat mode the loaded list
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    savePlaylistFile();
                    if (wasPlaylistForPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackControls();
                    // A paused service on this list restarts the blinking time.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.DJ.Slo.Gelanggang.Audio429007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.DJ.Slo.Gelanggang.Audio429007.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlaylistForPlayer = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                final Playlist.PlaybackOrder playMode = getShuffleModeSetting();
                final Playlist newPlaylist = Audio429007_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    if (wasPlaylistForPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.DJ.Slo.Gelanggang.Audio429007.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.DJ.Slo.Gelanggang.Audio429007.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a STATUS value not named in PlaylistStatus; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.DJ.Slo.Gelanggang.broadcast.STATE_CHANGED".equals(action)) {
                    final String playbackStateName = intent.getStringExtra(
                            "com.DJ.Slo.Gelanggang.extra.STATE");
                    intent.getIntExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState; valueOf throws on a null or
                    // unknown name.
                    switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            // Stopping empties the title unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Playing: {
                            updatePlaybackControls();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                    }

                    // Each state change redraws the rows so the current row's marks follow it.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.DJ.Slo.Gelanggang.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position = intent.getIntExtra(
                                "com.DJ.Slo.Gelanggang.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.DJ.Slo.Gelanggang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra(
                            "com.DJ.Slo.Gelanggang.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track; while stopped, a real text becomes "" so the
                    // title stays blank, unless no_track is already shown.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // While stopped, the status line stays empty
                        title = "";
                    }

                    setTrackTitle(title);
                } else if ("com.DJ.Slo.Gelanggang.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.DJ.Slo.Gelanggang.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra(
                            "com.DJ.Slo.Gelanggang.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Runs once per cache connection and brings each tracked row of the list in line with the
     * cached files and with what the service is playing, returning whether any record changed;
     * onPostExecute redraws the rows only then. It reaches all state through activity, set before
     * execute.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Boolean> {
        Audio429007 activity;

        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean foundChanges = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With alwaysCache false every pin is dropped; when true, a pinned item keeps its
                // pin only while its file exists, and an unpinned DOWNLOADED item is pinned if its
                // file exists, else reset to NONE.
                final boolean alwaysCache = NetworkUtils.isStorageAvailable();
                final boolean alwaysDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean isActivityPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // For another list currentItem is AudioItem.empty(), which the isCurrentItem
                    // checks then compare against.
                    final AudioItem currentItem = (isActivityPlaylist)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked on every track so the cancel from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) { // File is pinned
                                    if (!alwaysCache || !activity.cachedFileExists(cacheItem.cachePath)) {
                                        activity.cacheService.setItemPinned(url, false);
                                        foundChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (alwaysCache && activity.cachedFileExists(cacheItem.cachePath)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    foundChanges = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again only when downloads are allowed
                                // and the item is a cacheable file that is not a stream.
                                if (alwaysDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else {
                                    // PLAYING or STREAMING on an item that isn't the service's
                                    // current one becomes STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        if (!isActivityPlaylist ||
                                                !isCurrentItem) {
                                            activity.cacheService.setItemStatus(url,
                                                    CacheItem.CacheState.STOPPED);
                                            foundChanges = true;
                                        }
                                    }
                                }
                            }

                            // The current item gets the live state: STREAMING or PLAYING while
                            // playing, PAUSED when paused; a stopped service leaves its record as
                            // it is.
                            if (isActivityPlaylist) {
                                // Update cache state for displayed track
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(url,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(url,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        foundChanges = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.PAUSED);
                                        foundChanges = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and file checks run.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) { // File is pinned
                                    if (!alwaysCache || !activity.cachedFileExists(cacheItem.cachePath)) {
                                        activity.cacheService.setItemPinned(url, false);
                                        foundChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (alwaysCache && activity.cachedFileExists(cacheItem.cachePath)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    foundChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(foundChanges);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Cancelled runs skip the redraw; a true result with a recycler view notifies the
            // adapter.
            if (!this.isCancelled()) {
                if (result && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

}
