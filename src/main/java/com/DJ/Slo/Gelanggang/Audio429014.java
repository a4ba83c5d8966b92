/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * while playback runs in a bound AudioService and download records live in a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when
 * expandable, loaded and expanded by Audio429014_PlaylistManager, whose results come back as local
 * broadcasts. onStart binds both services and registers four receivers; onStop saves, unbinds and
 * unregisters them. The two connection callbacks adopt or hand over the playlist and start any
 * pending auto-play. Track context menus set system sounds, share, fetch track info through
 * dialogs 3 then 2, and manage downloads.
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
 * An activity that plays music and other audio from a list.
 */
public class Audio429014 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialFlag = true;

    /* Used to determine whether the parent activity can be reached. */
    private static ParentChecker parentChecker = new ParentChecker();

    /** Bundle key for storing the item whose track info is being fetched. */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Holds the last toolbar swatch color other than -1 delivered to onToolbarSwatchReady, which
     * paints the music controls' background with it.
     */
    private int toolbarColor;

    /* Text currently shown as the track title (may be a playback error). */
    private String statusText;

    /* Service to play our audio. */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters it and sets it back to null, so repeated onStart calls do not
     * register a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Follows the same null-means-unregistered lifecycle as audioServiceReceiver; its filter
     * covers the status, download, delete, cancel, error, load and save actions of the cache
     * service.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /* Flag indicating that we've bound to our cache service. */
    private boolean cacheBound;

    /* Audio cache service. */
    private AudioCacheService audioCacheService;
    /**
     * Same lifecycle as the other receivers; its filter holds the RINGTONE_SET and ERROR actions
     * of SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Same lifecycle; receives the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and
     * ERROR broadcasts, which report on the requests made by loadPlaylist, expandPlaylist and
     * savePlaylist.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained first thing in onCreate, before onStart registers any receiver on it; a
     * LocalBroadcastManager delivers only broadcasts sent through it inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started once the cache service connects, then cancelled and cleared in onStop; cancellation
     * makes its loops stop at the next isCancelled check and suppresses the adapter refresh in
     * onPostExecute.
     */
    private CacheSyncTask cacheSyncTask;

    /* Views for the track info dialog. */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view: read from the live view in
     * onSaveInstanceState, restored in onCreate, applied in onPrepareDialog after layout, and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings feed the track info dialog. setTrackInfo fills them, onPrepareDialog hides any
     * section whose string is null or empty, and all of them travel through the instance bundle so
     * a recreated activity can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /* Item for which track info is being fetched. */
    AudioItem pendingTrackItem;

    /* Track metadata task. */
    BackgroundTask metadataTask;

    /* The most recent URL for which no stream metadata could be read. */
    volatile String lastBadUrl;

    /* True if the playlist contains expandable tracks. */
    private boolean playlistExpandable;

    /** Indicates that we auto-play the first track once the service binds. */
    private boolean autoPlayFirstTrack;

    /** Indicates that this instance is being retained. */
    private boolean retainingInstance;

    /**
     * Assigned in onCreate; refreshPlaybackUi, playTrackAt, onClick and the receivers dereference
     * it without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to scroll back to the saved "listIndex" row in refreshPlaylistView and to read the
     * first fully visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    /* Menu item for the refresh action. Only non-null when we have a refresh action. */
    private MenuItem refreshMenuItem;

    /* If true, start the refresh animation when the refresh action is ready. */
    private boolean startProgressWhenReady;

    /* Indicator that we need an action bar refresh item (true for expandable playlists). */
    private boolean needRefreshAction;

    /** Indicates whether we're displaying the track info. */
    boolean showingTrackInfo;

    /* The playlist. */
    private Playlist playlist;
    private Playlist.PlaylistLoader pendingPlaylistLoader;

    /**
     * Looked up lazily and set to null in onStop; refreshPlaybackUi looks it up again on every
     * call, and until then the progress updater and the receivers see null and skip their seek bar
     * updates.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view; playTrackAt and onStop reset it to null, which also lets
     * refreshPlaybackUi replace the title with the service's now-playing text on its next run.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* The default name source to use for track sharing, used if no track text is available. */
    int defaultNameSource = -1;

    /* The type of permissions request: 1 (ringtone), 2 (notification sound) or 3 (alarm);
     * -1 if there is none. */
    private int requestType = -1;

    /* The track index for a permissions request; -1 if there is none. */
    private int requestIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, whose text is replaced for each message rather than a new
     * Toast being created per message.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors replaces it whenever a color is passed in or a toolbar
     * theme supplies a primary color.
     */
    private int accentColor = -536870913;
    /**
     * applyThemeColors always resets this to accentColor and then, when a toolbar theme attribute
     * exists, to a secondary text color derived from it; the shuffle and repeat icons use it for
     * their inactive state.
     */
    private int secondaryColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not bind twice
     * while a connection is pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries in populateContextMenu and the matching
     * handlers in onContextItemSelected; shareVisible separately decides whether the options menu
     * keeps its share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on every blinker tick so the current time alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted through it by
     * showTrackInfo and onPrepareDialog run on the main thread whichever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Default display rotation recorded in onCreate; -1 means it has not been read.
     */
    private int displayRotation = -1;

    /* Track to auto-play. -1 indicates no specific track. */
    private int autoPlayTrack = -1;

    /* Audio service connection. */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceRef and marks the binding live; every later
        // use of audioService here is guarded against null. After the playlist handover and
        // auto-play, the shuffle and repeat icons are redrawn from the persisted modes.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the audio service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI refresh runs before any playlist handover, so it reflects what the service
            // was already doing for this playlist.
            refreshPlaybackUi();
            // If paused, start the blinking animation.
            if (audioService != null && isCurrentPlaylistPlaying()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Decides which playlist object wins. If the service already plays a list that matches
            // ours, the activity adopts the service's object so both share one current index and
            // state; if the service holds no list or an empty one, it receives ours.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // The service is active and playing a playlist
                    if (playlist.matches(audioServicePlaylist)) {
                        // The adapter is given the same adopted object so the list shows the
                        // service's current track rather than that of the replaced copy.
                        playlist = audioServicePlaylist;
                        // Each handover sets startPosition to 0 and turns resuming off, the same
                        // pair that playTrackAt and the pause, stop and rewind handlers set before
                        // driving the service.
                        audioService.startPosition = 0;
                        audioService.setResuming(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service is not playing a playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResuming(false);
                }
                // If we're auto-playing a track, call playTrackAt() to update the service
                if (autoPlayTrack >= 0) {
                    // An explicit track from the intent takes precedence over autoPlayFirstTrack,
                    // and both flags are cleared so refreshPlaylistView will not start playback a
                    // second time.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Update the shuffle and repeat icons
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // bindRequested stays true here, so onStart does not bind again; a binding made with
            // BIND_AUTO_CREATE remains in place and onServiceConnected is called again when the
            // service comes back.
            serviceBound = false;
        }
    };

    /* Cache service connection. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the cache service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Load our cache files
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio429014_cache.dat");
            // Now the cache can be asked, its records are brought in line with the files and
            // with playback.
            cacheSyncTask = new CacheSyncTask();
            // The task reads activity fields directly, so its activity reference is set before
            // execute() starts the background work.
            cacheSyncTask.activity = Audio429014.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheBound lets the next onStart bind again; the audioCacheService
            // reference itself is not cleared.
            cacheBound = false;
            pendingPlaylistLoader = null;
        }
    };

    /* Blinker for our time display. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips currentTimeView's visibility; stopBlinking stops the timer and forces
        // the view visible so the time is not left hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Once-a-second refresh of the seek bar and current time. Each run posts the next one only
     * while the service reports playing, so pausing or stopping ends the chain, and
     * refreshPlaybackUi starts a new chain when playback is running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // For a position of -1 the label shows 0:00 rather than a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Set another delayed callback
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Examples: title "Song", artist "Ann", album "Live" and year "1999"
     * give "Song (Ann, Live, 1999)". With no artist this becomes "Song (Live, 1999)", and a title
     * alone gives "Song". When includesUri() holds, a space and the URI follow. With no title the
     * URI alone is used, and with neither the result is empty.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // See if there is any other relevant information
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
                // extendedInfo starts as the bare title and gains a parenthesised part only when
                // artist, album or year is non-empty; for example title "Song" with only year
                // "1999" gives "Song (1999)", and with only album "Live" gives "Song (Live)".
                String extendedInfo = trackTitle;
                if (includeArtist || includeAlbum || includeYear) {
                    extendedInfo = trackTitle + " (";
                    if (includeArtist) {
                        extendedInfo += artist;
                        if (includeAlbum) {
                            extendedInfo += ", " + album;
                        }
                        if (includeYear) {
                            extendedInfo += ", " + year;
                        }
                    } else {
                        // There is no artist info
                        if (includeAlbum) {
                            extendedInfo += album;
                            if (includeYear) {
                                extendedInfo += ", " + year;
                            }
                        } else if (includeYear) {
                            extendedInfo += year;
                        }
                    }
                    extendedInfo += ")";
                }
                // See if we are adding the URL
                if (item.isRemote()) {
                    // extendedInfo always holds at least the non-empty title at this point, so a
                    // remote item's URI is always preceded by a space.
                    if (extendedInfo.length() > 0) {
                        extendedInfo += " ";
                    }
                    extendedInfo += item.uri;
                }
                title = extendedInfo;
            } else {
                // The title is unspecified
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string resource; an empty result stays
        // empty so the share handlers can substitute a default name.
        return title.length() == 0 ? title : getString(R.string.listening_to, title);
    }

    /**
     * Stores type and index first because the permission answer arrives later in
     * onRequestPermissionsResult, which reads requestIndex. The type doubles as the permission
     * request code, so 1, 2 and 3 map back to ringtone, notification and alarm. With
     * WRITE_EXTERNAL_STORAGE already granted it sets the sound at once and clears both fields.
     */
    private void setRingtoneWithPermission(int type, int index) {
        requestType = type;
        requestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // We don't have the permission; see if we need to show a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a confirmation dialog
                String title = getString(R.string.file_save_permission_request);
                // The rationale dialog only asks the user; the permission request itself is made
                // from its positive button, while the negative button or a cancel clears the
                // stored request so a later result cannot reuse it.
                showConfirmDialog(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio429014.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    requestType);
                                break;
                            default:
                                requestType = -1;
                                requestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestType = -1;
                        requestIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // We already have the permission
            switch (type) {
                case 1:
                    // requestIndex equals the index argument here, since it was stored at the top
                    // of the method.
                    setSystemSound(requestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(requestIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset the request type and index
            requestType = -1;
            requestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist file, passing the
     * given maximum age in milliseconds; the outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.DJ.Slo.Gelanggang.Audio429014.PlaylistManager.action.LOAD", null, this,
            Audio429014_PlaylistManager.class);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", "Audio429014_playlist.json");
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Fills the track info fields from an item and its stream metadata. */
    private void setTrackInfo(AudioItem sourceItem, TrackMetadata metadata) {
        String metadataString;
        // TrackMetadata.empty() is compared by reference, so only that object, or null, counts as
        // having no metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream song title is placed below the item title after a blank line; for
            // example "Radio" and "Tune" become "Radio", two line separators, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
                // Use the track's title and the stream title
                trackInfoTitle = sourceItem.title + lineSeparator + lineSeparator +
                    metadata.getSongTitle();
            } else {
                trackInfoTitle = sourceItem.title;
            }
            // Use the other fields as the shoutcast info
            StringBuilder sb = new StringBuilder();
            // One line each for status, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, joined by line separators; a status of 0 reads as offline and
            // any other value as online.
            sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            metadataString = sb.toString();
        } else {
            // We could not get the metadata
            trackInfoTitle = sourceItem.title;
            metadataString = "";
        }
        trackInfoShoutcast = metadataString;
        // Artist, album and year are blanked in both branches, so onPrepareDialog hides those
        // three sections for every item shown this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = sourceItem.description;
    }

    /**
     * Forgets the task and the pending item at once, so onSaveInstanceState no longer saves a
     * fetch in progress, then posts the dialog swap to the main thread: progress dialog 3 is
     * removed before info dialog 2 is shown scrolled to the top.
     */
    void showTrackInfo(final AudioItem sourceItem, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        // Run the code on the main thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog
                    removeDialog(3);
                    setTrackInfo(sourceItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Show the track info dialog
                    showDialog(2);
                    isNewFailedUrl(sourceItem.uri);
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
        pendingTrackItem = null;
    }

    /** Sets the shuffle icon and color. */
    private void updateShuffleIcon(Playlist.PlaybackOrder newMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // In SHUFFLE only the tint changes to the accent color and the current drawable stays;
            // SEQUENTIAL and any other value reset the shuffle drawable and tint it with
            // secondaryColor.
            switch (newMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Sets the shuffle mode for the playlist.
     * @param newMode The new shuffle mode.
     * @param toast Optional text for a toast notification. If null or empty, then no toast will
     * be displayed
     */
    private void setShuffleMode(Playlist.PlaybackOrder newMode, String toast) {
        if (playlist != null) {
            playlist.playbackOrder = newMode;
            // Switching to SHUFFLE reorders the activity's playlist at once; switching back to
            // SEQUENTIAL only changes the mode field here.
            if (newMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playbackOrder = newMode;
            // Shuffle the service's playlist unless it is equivalent to ours
            if (newMode == Playlist.PlaybackOrder.SHUFFLE
                && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                // The service's list is shuffled only when hasSameOrder says it differs from our
                // freshly shuffled order; with no activity playlist it is shuffled whenever
                // SHUFFLE is chosen.
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newMode);
        // Save the shuffle mode
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode parses back
                // with valueOf; commit() writes synchronously before the toast appears.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // Display a toast notification if necessary
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF gets the plain repeat drawable tinted with secondaryColor; ONE_TRACK switches to the
     * repeat-one drawable and ALL_TRACKS uses the plain drawable, both finally tinted with
     * accentColor, so the color tells on from off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (newMode) {
                case OFF:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Sets the repeat mode for the playlist.
     * @param newMode The new repeat mode.
     * @param toast Optional text for a toast notification. If null or empty, then no toast will
     * be displayed
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {
        // Update the repeat mode for the service
        if (audioService != null) {
            // The service is updated first, then the activity's playlist, so both carry the new
            // mode even when they are different objects; the mode is then persisted under
            // REPEAT_MODE for getRepeatMode.
            audioService.setRepeatMode(newMode);
        }
        // Also update the repeat mode for the current playlist
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        // Save the repeat mode
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        // Display a toast notification if necessary
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /** Shows a confirmation dialog. */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        // Positive and negative buttons share one listener, so callers switch on the button
        // reported in which; the cancel listener covers dismissal without a button, such as the
        // back key.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(title)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * A request to show Pause is overridden when the service is not on this activity's playlist,
     * so playback of another list still shows Play here. Afterwards exactly one of the two buttons
     * is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // The Play button is visible when we're stopped or paused
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // The Pause button is visible when we're playing
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /** Checks whether a cached file exists for the given cache path. */
    private static boolean isCachedFile(Audio429014 activity, String path) {
        // False when the cache service is not bound or the path is null or empty; otherwise the
        // path is resolved through the cache service and the file's existence is checked.
        // CacheSyncTask calls this from its background thread.
        return activity.audioCacheService != null && path != null && path.length() > 0
            && new File(activity.audioCacheService.getCachePath(path)).exists();
    }

    /** Indicates whether the specified URL is a new failed URL (that is, not the last stored
     * failed URL).
     * @param url The URL to check.
     * @return True if the specified URL is not null and not equal to the last recorded URL that
     * failed.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Used when canWriteSettings is false. The positive button opens the system write-settings
     * screen for this package with request code 50; onActivityResult then continues with
     * setRingtoneWithPermission using the stored type and index if writing is now allowed.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        requestType = type;
        requestIndex = index;
        String title = getString(R.string.write_settings_permission_request);
        showConfirmDialog(title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Start the Settings activity for the result
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.DJ.Slo.Gelanggang"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        requestType = -1;
                        requestIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestType = -1;
                requestIndex = -1;
            }
        });
    }

    /** Hands a newly loaded playlist to the audio service, keeping its current track. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds the activity's current playlist no index search
                // is needed; otherwise a service list that does not match the new one makes the
                // method return without touching the service.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is reused when it still points at the item the
                    // service is playing; for example if index 2 holds the playing track, the new
                    // list's index becomes 2. Otherwise the item is searched in the new list,
                    // first as an item and then by URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                        // Look for the currently-playing track in the new playlist
                        AudioItem itemToFind = audioService.getCurrentItem();
                        if (itemToFind != null) {
                            currentIndex = newPlaylist.indexOf(itemToFind);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(itemToFind.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, and the
                // service receives the new list in every case that does not return early.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    private void applyThemeColors(int color) {
        // -1 means no color was supplied: the accent is then taken from the toolbar theme's
        // primary color, and if no toolbar theme attribute resolves, accentColor keeps its
        // previous value.
        if (color == -1) {
            // Get the primary color from the toolbar theme
            int theme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        // Shuffle and repeat get the secondary color; play, pause, previous, next, the title and
        // both times get the accent.
        int theme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a stream and, for ringtones, the device has phone service; the first failed
     * check shows a long toast. Only when all pass is SetRingtoneService started with the item,
     * the playlist folder and the ringtone type.
     */
    private void setSystemSound(int itemIndex, int ringtoneType) {
        // Check the current external storage state
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selectedItem;
                if (this.playlist.isValidIndex(itemIndex)) {
                    selectedItem = this.playlist.getItem(itemIndex);
                } else {
                    selectedItem = null;
                }

                if (selectedItem != null) {
                    // Streams can't be set as system sounds
                    if (selectedItem.source.isStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast
                            .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    // Start the Set Ringtone Service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                // There is no selected track
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }
            // There is no playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // External storage not available
        String message = getString(R.string.unable_to_set_no_external_storage,
            getSoundTypeName(ringtoneType));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Positions in the adapter and the playlist are treated as the same index: the playlist's
     * current index is moved first, then the item is read from the adapter. Nothing is sent when
     * there is no item or no service reference.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResuming(false);
            // The service is started with its PLAY action and the track index; a started service
            // keeps running independently of this activity's binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX", position);
            startService(intent);
            // Ensure that we update the track title
            trackTitleView = null;
            // With a service reference but no live binding, it binds again with the same intent
            // and returns; the UI is then refreshed by onServiceConnected rather than here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted and any other value throws
     * IllegalArgumentException; setSystemSound is only called with these three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int soundName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                soundName = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(soundName);
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the text survives recreation
        // through the bundle and refreshPlaybackUi and the service receiver can compare it with
        // no_track.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the manager's current playlist from a builder carrying the persisted modes before
     * starting the EXPAND request, which names the four track resource arrays, the JSON file and
     * SAVE_AFTER_EXPANDING. The refresh animation starts now and is stopped by the
     * PLAYLIST_EXPANDED or ERROR_EXPANDING handling in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.DJ.Slo.Gelanggang.Audio429014.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio429014_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio429014/playlist_856943_672437_429014";
        builder.loadType = Playlist.LoadType.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio429014_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio429014_track_files);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio429014_track_titles);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio429014_track_descriptions);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio429014_track_types);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", "Audio429014_playlist.json");
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /** Shows the playlist in the list and starts any pending auto-play. */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls swap the new playlist object into the existing
        // adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio429014));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scrolls back to the "listIndex" row that savePlaybackState wrote to this activity's own
        // preferences, or to row 0 when none was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist (&& binds tighter than ||); a service playing, or paused on this
                // playlist, is not restarted. For example, with the service paused on this list
                // and track 4 requested, nothing plays and autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending track and no autoPlayFirstTrack there is nothing to start.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrackAt(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Returns the SharedPreferences file holding the audio shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        // A named preferences file opened by name, unlike getPreferences, whose file belongs to
        // this activity class; the shuffle and repeat modes are stored here.
        return getSharedPreferences("com.DJ.Slo.Gelanggang.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored value must be an exact RepeatMode name, since valueOf throws for anything else, and
     * a missing key yields OFF. The playlist and service fallbacks are reached only when the
     * preferences object itself is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            // Try the activity's current playlist first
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
     * Same lookup as getRepeatMode, for PLAYLIST_MODE, defaulting to SEQUENTIAL when the key is
     * missing.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.PlaybackOrder shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.PlaybackOrder.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            // Try the activity's current playlist first
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /** Stores the list position and the playlist's current state. */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list, is stored as row 0 so
            // refreshPlaylistView does not receive -1 as a scroll target.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // With a playlist, its playback state name and current index are stored as
                    // well; commit() writes everything synchronously.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Indicates whether the current playlist is playing.
     *
     * @return True if there is a current playlist and it matches the service playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        // Despite the name, only checks that the service's playlist matches ours; it is also true
        // while paused or stopped, so callers test isPlaying or the playback state separately.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /** Indicates whether this device's current mode (Android 6+) allows settings to be modified. */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service, and only PHONE_TYPE_NONE means
     * none; that case hides the ringtone menu entry and rejects ringtone requests in
     * setSystemSound.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu item exists; before the options menu is
     * built the request is remembered in startProgressWhenReady, which onCreateOptionsMenu honours
     * and the instance bundle preserves.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            // Set the flag to start the animation later
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the action view and drops any start still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /** Refreshes the playback state. Called when the service binds to the activity and via a
     * broadcast receiver. */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Set the maximum and progress
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's now-playing text only when the view
                    // was not cached, no status exists, or it shows no_track, so an error message
                    // set by the ERROR broadcast stays visible.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    // The total shows 0:00 when the service reports a duration of -1.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service; the setProgress calls above and in the
                // receivers pass fromUser false and do not feed back. A drag still updates the
                // time label when another playlist has become current.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            // Display the current time
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Set the play button visibility based on whether we're playing
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when there is no service or it is on another playlist: the bar is disabled,
            // both times show 0:00, Play is shown, the title shows no_track and blinking stops.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Force an adapter refresh to clear the active track state
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Stores the playlist in persistent storage. */
    private void savePlaylist() {
        Intent intent = new Intent("com.DJ.Slo.Gelanggang.Audio429014.PlaylistManager.action.SAVE", null, this,
            Audio429014_PlaylistManager.class);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", "Audio429014_playlist.json");
        // The playlist is handed over through setCurrentPlaylist rather than in the intent, and
        // set before SAVE is started.
        Audio429014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Does nothing while currentTimeView has not been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        // Both icons are drawn from the persisted modes rather than from the service.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onItemClick(int trackId) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (trackId < 0) {
            return;
        }
        playTrackAt(trackId);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the track index that
     * onContextItemSelected reads back: 6 info, 1 to 3 system sounds, 4 share, 11 download and
     * play, 12 download, 13 cancel, 14 play, 16 pause, 17 stop, 18 rewind, 19 delete. Nothing is
     * added for an index outside the playlist.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int trackId) {
        if (this.playlist != null && this.playlist.isValidIndex(trackId)) {
            AudioItem item = this.playlist.getItem(trackId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, matching the check setSystemSound
            // makes.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, trackId, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, trackId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, trackId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, trackId, 0, R.string.audio_context_menu_share);
            }

            // The cache and playback items, each where its handler in onContextItemSelected acts.
            if (item != null) {
                // Without a bound cache service every item counts as state NONE and not cached.
                CacheItem.CacheState cacheState = audioCacheService != null
                    ? audioCacheService.getCacheItem(item.uri).state : CacheItem.CacheState.NONE;
                boolean downloading = cacheState == CacheItem.CacheState.QUEUED
                    || cacheState == CacheItem.CacheState.DOWNLOADING;
                boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
                // Download entries appear only for cacheable non-stream items that are neither
                // queued, downloading nor cached; cancel appears only while queued or downloading.
                if (item.isCacheable() && !item.source.isStream() && !downloading && !cached) {
                    menu.add(11, trackId, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackId, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, trackId, 0, R.string.audio_context_menu_cancel_download);
                }
                // current is true only when the service is on this playlist and this row is its
                // current index, which also means audioService is non-null in the checks that
                // follow.
                boolean current = isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(trackId);
                // Play is offered unless this row is current and playing; pause only when it is;
                // stop when it is current and not stopped.
                if (audioService != null && !(current && audioService.isPlaying())) {
                    menu.add(14, trackId, 0, R.string.audio_context_menu_play);
                }
                if (current && audioService.isPlaying()) {
                    menu.add(16, trackId, 0, R.string.audio_context_menu_pause);
                }
                if (current && !audioService.isStopped()) {
                    menu.add(17, trackId, 0, R.string.audio_context_menu_stop);
                }
                // Rewind needs either a loaded current track, or a service together with a cache
                // record tracking this item's progress.
                if ((current && audioService.hasTrack()) || (audioService != null
                    && audioCacheService != null && audioCacheService.isTracked(item.uri))) {
                    menu.add(18, trackId, 0, R.string.audio_context_menu_rewind);
                }
                if (cached) {
                    menu.add(19, trackId, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio429014_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen: if writing is now allowed and a request is
        // stored, the flow continues to the storage permission step, otherwise the stored request
        // is dropped. The base class receives every result.
        if (requestCode == 50) {
            // Write settings request completed
            if (canWriteSettings()) {
                if (requestType != -1 && requestIndex != -1) {
                    setRingtoneWithPermission(requestType, requestIndex);
                }
            } else {
                requestType = -1;
                requestIndex = -1;
            }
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
            int id = view.getId();
            // Play hands this activity's playlist to the service and starts its current index, or
            // 0 without a playlist, even when the service was on another list.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Use this activity's playlist to start the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, previous and next only move this list's
                // current index and redraw the rows; nothing starts playing.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    // Advance to the next track manually
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the persisted mode.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no track index and goes to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and shows progress dialog 3; onPrepareDialog then
        // starts the fetch for pendingTrackItem.
        if (groupId == 6) {
            // Show track info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.source.isStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Use as ringtone
                if (this.ringtoneEnabled) {
                    // On Android 6 and later the write-settings grant is checked first;
                    // setRingtoneWithPermission then handles the storage permission, so a sound is
                    // set only after both.
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, id);
                    } else {
                        this.requestWriteSettingsPermission(1, id);
                    }
                }
                return true;
            case 2:
                // Use as notification sound
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, id);
                    } else {
                        this.requestWriteSettingsPermission(2, id);
                    }
                }
                return true;
            case 3:
                // Use as alarm sound
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, id);
                    } else {
                        this.requestWriteSettingsPermission(3, id);
                    }
                }
                return true;
            case 4:
                if (this.shareEnabled) {
                    // Share the item
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(id);
                        if (shareItem != null) {
                            String trackDescription = this.describeItem(shareItem);
                            // An empty description falls back to listening_to with the default
                            // name from AccentColors.
                            String shareText = trackDescription.length() == 0
                                ? getString(R.string.listening_to,
                                AccentColors.getName(this, defaultNameSource)) : trackDescription;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                // Download the file and play it
                if (this.playlist != null) {
                    AudioItem audioItemCache = this.playlist.getItem(id);
                    if (audioItemCache != null && audioItemCache.isCacheable() &&
                        !audioItemCache.source.isStream()) {
                        // Each PendingIntent here gets its own request code from
                        // IdGenerator. With flags 0, asking for a PendingIntent that
                        // matches an existing one (same action, component and request code; extras
                        // are not compared) returns the existing one with its old extras. A fixed
                        // code could therefore replay an earlier track index or title.
                        int requestCode = IdGenerator.next();
                        Playlist playlistToSnapshot = this.playlist;
                        String title = audioItemCache.title;
                        // The PLAY intent targets AudioService directly with the track index,
                        // player type 0, the playlist id and the manager's action prefix, plus the
                        // title when it is non-empty.
                        Intent playIntent = new Intent("com.DJ.Slo.Gelanggang.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
                        if (playlistToSnapshot != null) {
                            playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_ID", playlistToSnapshot.id);
                        }
                        playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio429014_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TITLE", title);
                        }
                        // For use if the playlist is not ready when the download completes
                        Intent loadIntent = Audio429014_PlaylistManager.createLoadIntent(this,
                            "Audio429014_playlist.json");
                        // The load intent travels inside the play intent as a PendingIntent with
                        // its own generated request code.
                        playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download starts directly with the
                        // autoplay intent; otherwise the cache service is started with a DOWNLOAD
                        // intent carrying the same URI, autoplay flag and intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItemCache.uri, false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", audioItemCache.uri);
                            cacheIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12:
                // Download the file
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(id);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isStream()) {
                        // A bound cache service queues the download; otherwise a DOWNLOAD intent
                        // with AUTOPLAY false starts the service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(downloadItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancel the download
                if (this.playlist != null && this.audioCacheService != null) {
                    // Cancelling goes only through a bound cache service; otherwise the selection
                    // is consumed without a request.
                    AudioItem keepItem = this.playlist.getItem(id);
                    if (keepItem != null) {
                        this.audioCacheService.cancelDownload(keepItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                this.playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this playlist is the service's and this row is its
            // current track; for other rows the selection is consumed without sending anything.
            case 16:
                // Pause the audio
                if (this.audioService != null && this.playlist != null
                    && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResuming(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                // Stop the audio
                if (this.audioService != null && this.playlist != null
                    && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResuming(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // Reset the playback position
                if (this.audioService != null && this.playlist != null) {
                    boolean positionSet = false;
                    // For the current track the service seeks to 0 and the stored progress is
                    // cleared; for any other row only the cache's stored progress is reset. Either
                    // way the rows are redrawn.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResuming(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(id), 0);
                        }
                        positionSet = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(id), 0);
                        positionSet = true;
                    }
                    if (positionSet) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                // Delete the cached file
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(id);
                    if (deleteItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent for the URI starts it.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(deleteItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", deleteItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio429014_activity_title);
        // Inflate the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The music controls come from a ViewStub; with the inflated id set to NO_ID the inflated
        // layout keeps its own root id. Inflation happens before the button lookups below, which
        // need the inflated views.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Set up the player button listeners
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Set up our recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used here and elsewhere without a null check, so the layout must contain
        // it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultNameSource == -1) {
            defaultNameSource = AccentColors.getDefault(this);
        }

        boolean trackInfoPending;
        // trackInfoPending becomes true when the dialog was showing or a fetch was in progress; it
        // then selects a maximum age of 0 for loadPlaylist below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // See if we should auto-play a particular track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayFirstTrack is reset on each creation, so only autoPlayTrack from the intent can
        // request auto-play here.
        autoPlayFirstTrack = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file with a
        // maximum age of 86400000 ms, or 0 when track info was involved, while a plain playlist is
        // built from the resource arrays and shown at once. When the manager is busy, its
        // broadcast delivers the playlist later.
        if (!Audio429014_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio429014_track_types,
                R.array.Audio429014_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio429014/playlist_856943_672437_429014";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio429014_track_files,
                    R.array.Audio429014_track_titles,
                    R.array.Audio429014_track_descriptions,
                    R.array.Audio429014_track_types);
                tracksBuilder.loadType = Playlist.LoadType.AUTOMATIC;
                tracksBuilder.playbackOrder = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flags are computed here, since there is no
                // bundle to restore them from; a running expansion restarts the refresh animation.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio429014_track_types, R.array.Audio429014_track_files);
            }
            if (Audio429014_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors for the toolbar theme's primary color; onToolbarSwatchReady can
        // apply a swatch color later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused, with onPrepareDialog run on each
        // show; removeDialog(3) discards the progress dialog so the next fetch gets a new one.
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position; OK or cancel clears showingTrackInfo.
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                // Progress dialog while getting the track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and forgets the pending
                // item; with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, the share action is always placed on the toolbar with the share icon;
        // otherwise it is removed.
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; a start requested before
        // the menu existed begins now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If we need to start the refresh animation, do so now
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the service reference dropped; the blinker is stopped so its
        // runnable no longer changes the time view.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        this.audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean consumed = false;
        // goto_current_track only shows the no_current_track message.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        } else if (id == R.id.refresh) {
            // Save the current state of the playlist
            savePlaybackState();
            // Start the expand service
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (id == R.id.share) {
            String content = "";
            // Share prefers the service's now-playing text, ignoring the no_track placeholder,
            // plus the URI of a remote current item; without a loaded track it describes this
            // playlist's current item; an empty result falls back to the default name.
            if (audioService != null && audioService.hasTrack()) {
                String theTitle = audioService.getNowPlayingText();
                if (theTitle != null && theTitle.length() > 0 &&
                        !theTitle.equals(getString(R.string.no_track))) {
                    content = getString(R.string.listening_to, theTitle);
                }
                // If there is an audio URI, append it
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (content.length() > 0) {
                        content += " ";
                    }
                    content += currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                content = describeItem(playlist.getCurrentItem());
            }
            String shareText = content.length() == 0
                ? getString(R.string.listening_to, AccentColors.getName(this, defaultNameSource))
                : content;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            consumed = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The two shuffle entries leave consumed false, so the base class also receives them.
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
            }
            consumed = true;
        }
        return consumed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The list position and playlist state are saved on every pause, before the activity can
        // be stopped or killed.
        super.onPause();
        // Save the state information
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are applied only while showingTrackInfo is set and the view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                // Set the track title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows track_has_no_title.
                    String displayTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(displayTitle);
                }
                // Display or hide the artist section
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // All five sections follow the same rule: heading, line and text views are shown
                // only for a non-empty value and set to GONE otherwise, so no empty heading
                // remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // Display or hide the album section
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // Display or hide the year section
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // Display or hide the shoutcast section
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // Display or hide the description section
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the layout is done
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's content has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem: streams use MetadataFetchTask unless
            // their URI is lastBadUrl, which shows empty metadata at once; assets use
            // AssetInfoTask; other items use StreamMetadataTask on the URI.
            final AudioItem trackInfoItem = pendingTrackItem;
            if (trackInfoItem != null) {
                // See if this is a stream
                if (trackInfoItem.source.isStream()) {
                    if (isNewFailedUrl(trackInfoItem.uri)) {
                        // Start the task to get the stream metadata
                        pendingTrackItem = trackInfoItem;
                        Audio429014ResultListener callback = new Audio429014ResultListener(this, trackInfoItem);
                        MetadataFetchTask streamMetadataTask = new MetadataFetchTask(callback);
                        metadataTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[] { trackInfoItem.uri });
                    } else {
                        showTrackInfo(trackInfoItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = trackInfoItem;
                    Audio429014InfoListener trackingDoneCallback = new Audio429014InfoListener(this, trackInfoItem);
                    if (trackInfoItem.isAsset()) {
                        // Get the metadata information for the asset file
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackingDoneCallback);
                        metadataTask = assetInfoTask;
                        try {
                            String uri = trackInfoItem.uri;
                            // After a recreation an expandable list may still be loading; each
                            // list of this screen takes its key as its folder.
                            String folder = playlist != null ? playlist.folder
                                : "Audio429014/playlist_856943_672437_429014";
                            // Folder and URI are joined with a slash, for example folder "songs"
                            // and URI "a.mp3" give "songs/a.mp3"; a null or empty folder leaves
                            // the URI alone.
                            String assetPath = folder != null && !"".equals(folder)
                                ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An asset that cannot be opened ends the fetch at once and posts
                            // Audio429014TrackInfoRunnable.
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio429014TrackInfoRunnable(this, trackInfoItem));
                            }
                        }
                    } else {
                        // Get the metadata information from the URI
                        StreamMetadataTask uriInfoTask = new StreamMetadataTask(trackingDoneCallback);
                        metadataTask = uriInfoTask;
                        uriInfoTask.execute(new String[] { trackInfoItem.uri });
                    }
                }
            } else if (handler != null) {
                // With no pending item, TrackInfoErrorRunnable is posted.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the persisted shuffle mode, then the repeat entry
        // matching the persisted repeat mode, with OFF for any other value.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem checkableItem = subMenu.findItem(id);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkableItem = subMenu.findItem(id);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        // Request codes 1 to 3 are the request types from setRingtoneWithPermission; an empty
        // result array or a denial sets nothing. The stored request is cleared afterwards for
        // every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(requestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(requestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the request type and index
        requestType = -1;
        requestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: EXPANDED status runs the expansion again and SAVED
        // reloads with a maximum age of 86400000 ms; other statuses change nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio429014_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance stays true until onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is stored only when non-null, so onCreate reads null and treats no
        // fetch as pending.
        if (pendingTrackItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // no scroll entry is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll view's scroll position
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match those read back in onCreate.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first connection is pending;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.DJ.Slo.Gelanggang.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is guarded only by cacheBound, which turns true in onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DJ.Slo.Gelanggang.AudioCache.broadcast.STATUS_CHANGE");
            for (String cacheAction : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "CANCELLED", "ERROR", "LOADED", "SAVED" }) {
                // Each cache action name is appended to the common broadcast prefix, giving eight
                // actions.
                filter.addAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast." + cacheAction);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.DJ.Slo.Gelanggang.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.DJ.Slo.Gelanggang.Audio429014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.DJ.Slo.Gelanggang.Audio429014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.DJ.Slo.Gelanggang.Audio429014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.DJ.Slo.Gelanggang.Audio429014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.DJ.Slo.Gelanggang.Audio429014.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs with the current audioService reference, which is null on a first start;
        // onServiceConnected refreshes again once bound.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist, unbinds from the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only for expandable playlists and only when the manager is not
        // already saving or expanding.
        if (playlistExpandable && !Audio429014_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync is cancelled so it does not keep working for a stopped activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending, and both flags are cleared so the next
        // onStart binds afresh.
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
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are cleared so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Also clears any refresh animation start still waiting for the menu.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // A color of -1 leaves the music controls' background unchanged. The parameter
        // secondaryColor shadows the field and is passed to applyThemeColors, where it becomes the
        // accent color.
        if (color != -1) {
            toolbarColor = color;
            // Set the music controls' background to the toolbar color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Broadcast receiver for our SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.DJ.Slo.Gelanggang.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Broadcast receiver for our PlaylistManager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For a loaded playlist, whether the service was on the old playlist is computed
            // before the field is replaced, and a service with no playlist also counts. The
            // persisted repeat and shuffle modes override those from the file, then the service is
            // synced, the view and icons refreshed and the list saved.
            if ("com.DJ.Slo.Gelanggang.Audio429014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine whether the service is playing the current playlist
                boolean playlistWasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio429014_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    // When the service was on the old playlist it receives the new object, even
                    // after syncServicePlaylist.
                    if (playlistWasPlaying) {
                        // Update the service with the loaded playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A playlist that could not be loaded is rebuilt by expansion.
            if ("com.DJ.Slo.Gelanggang.Audio429014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Expansion follows the same steps as loading but without saving or refreshing the
            // playback UI, and stops the refresh animation whether or not a playlist arrived.
            if ("com.DJ.Slo.Gelanggang.Audio429014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine whether the service is playing the current playlist
                boolean playlistWasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist expandedPlaylist = Audio429014_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (playlistWasPlaying) {
                        // Update the service with the expanded playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // For ERROR, only ERROR_EXPANDING changes the screen, by stopping the refresh
            // animation; the status extra must name a PlaylistStatus constant.
            if (!"com.DJ.Slo.Gelanggang.Audio429014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.DJ.Slo.Gelanggang.Audio429014.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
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

    /** Receiver for download notifications. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Audio service broadcast receiver. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts when we're not playing the current playlist
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // The state extra must name an AudioService.PlaybackState constant for valueOf; after
            // the switch the adapter is redrawn so rows show the new state.
            if ("com.DJ.Slo.Gelanggang.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.STATE");
                intent.getIntExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows Pause at once and resets the time to 0:00 before any
                    // position is known.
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
                    // Stopped resets the bar, shows Play and clears the title to an empty string
                    // unless it currently shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows Play and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Notify adapter item state has changed (paused to playing, etc.)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.DJ.Slo.Gelanggang.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int currentPosition = intent.getIntExtra("com.DJ.Slo.Gelanggang.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                return;
            }
            if ("com.DJ.Slo.Gelanggang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.NOW_PLAYING_TEXT");
                if (trackTitle != null && trackTitle.length() != 0) {
                    // While stopped with a playback error shown, display an empty string
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    // An empty or missing text shows no_track.
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
                return;
            }
            // An ERROR message replaces the title, and refreshPlaybackUi keeps it because it only
            // overwrites missing text or no_track.
            if (!"com.DJ.Slo.Gelanggang.broadcast.TRACK_CHANGED".equals(action)
                && "com.DJ.Slo.Gelanggang.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Task that syncs the audio cache state with the playlist. */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /** The associated activity. */
        Audio429014 activity;

        /**
         * Runs on a worker thread and reads the activity's playlist and services directly. It
         * returns true when any cache record changed, so onPostExecute redraws the list.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                // Storage and download availability are read once per pass.
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is used as the
                    // current item, and the mirroring step below is skipped through
                    // isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            boolean isMatchingItem = item.matches(currentItem);
                            if (activity.audioCacheService.isTracked(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                                // A downloaded item keeps its flag only while cache storage is usable
                                // and the cached file exists; otherwise the flag is cleared.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && isCachedFile(activity, cacheItem.cachePath))) {
                                        // The cached file is missing; clear the flag
                                        activity.audioCacheService.setItemPinned(itemKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unflagged item is flagged when its file
                                    // exists, or reset to NONE when it does not; both outcomes
                                    // count as a change.
                                    if (storageAvailable && isCachedFile(activity, cacheItem.cachePath)) {
                                        activity.audioCacheService.setItemPinned(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from cacheItem as fetched for this item, before the
                                // updates made above.
                                CacheItem.CacheState state = cacheItem.state;
                                // While downloads are allowed, queued items are queued
                                // again, skipping live or non-downloadable ones. Any PLAYING or
                                // STREAMING entry other than the service's current item is set to
                                // STOPPED, so at most one item looks active.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isMatchingItem)) {
                                    // Only the current item can be playing
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the service's current item the record mirrors the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; in any
                            // other state the record is left as it is.
                            if (isCurrentPlaylist && isMatchingItem) {
                                // Mirror the service state for the current item
                                CacheItem.CacheState playbackState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(itemKey, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // The audio service is not running; only check the cached files
                    int count = activity.playlist.size();
                    // Without a service only file presence is checked, with the same flag rules as
                    // above, and no playback state is touched.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            if (activity.audioCacheService.isTracked(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && isCachedFile(activity, cacheItem.cachePath)) {
                                        // The flag is correct; don't change it.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(itemKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFile(activity, cacheItem.cachePath)) {
                                        activity.audioCacheService.setItemPinned(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; a cancelled task or a pass without changes leaves the list
            // as it is.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Trigger the adapter to refresh its views
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
