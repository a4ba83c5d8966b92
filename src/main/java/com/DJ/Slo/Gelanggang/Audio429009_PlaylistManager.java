/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a saved playlist
 * file, builds ("expands") a playlist from string-array resources, and saves a playlist to a file.
 * Each step records a PlaylistStatus both in a volatile field and in SharedPreferences, so other
 * components can poll it through the static status helpers. Results and failures are sent as local
 * broadcasts that carry the filename, playlist id or status name. The static currentPlaylist links
 * the jobs: a load or expand stores into it, and a later expand or save reads from it, so one of
 * those must run first or setCurrentPlaylist must be called. Cancel intents are handled in
 * onStartCommand, so they take effect while a queued job is still running.
 */
package com.DJ.Slo.Gelanggang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio429009_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names use this prefix, which differs from EXTRA_PREFIX, so receivers
     * must use these constants rather than building the strings themselves.
     */
    public static String getActionPrefix() {
        return "com.DJ.Slo.Gelanggang.Audio429009.PlaylistManager.";
    }

    // Prefix shared by all intent extras
    private static final String EXTRA_PREFIX = "com.DJ.Slo.Gelanggang.PlaylistManager.";

    // Broadcast intent actions
    public static final String PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // Intent actions
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    // Intent extras
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.DJ.Slo.Gelanggang.Audio429009.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written by setStatus and read by broadcastError and the PLAYLIST_NOT_LOADED reply, so
     * setStatus must run before either of them reports.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread. savePlaylist also assigns its save task here.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Only onStartCommand sets this, and nothing shown clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance, which may be destroyed between
     * intents.
     */
    private static Playlist currentPlaylist;

    public Audio429009_PlaylistManager() {
        super("Audio429009_PlaylistManager");
    }

    /**
     * This runs before the intent is queued, so a cancel can mark a running load or expand task
     * while onHandleIntent is still busy with it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            if (Audio429009_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loadTask != null)
                    loadTask.state =
                            Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, so it reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        String playlistId = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is one day. createLoadIntent passes 0,
                // which turns off the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after loading finishes and takes priority, so a playlist
                // loaded just before a cancel is discarded and reported as CANCELLED_LOADING.
                if (cancelled || (loadTask != null &&
                        loadTask.isCancelled()) || (expandTask != null &&
                        expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(PLAYLIST_LOADED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        doneIntent.putExtra(EXTRA_FILENAME, filename);
                        doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(doneIntent);
                    }
                } else {
                    // When this branch is reached, loadPlaylist has left the status as STALE,
                    // NOT_FOUND or ERROR_LOADING, and that value is sent as EXTRA_STATUS.
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(PLAYLIST_NOT_LOADED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra(EXTRA_STATUS, status.name());
                    doneIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(doneIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the shared playlist once into a local, so a concurrent setCurrentPlaylist
                // cannot change the source partway through the expand.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // playlistId is still null here, so this error broadcast carries no id extra.
                    broadcastError(null, playlistId);
                    return;
                }
                playlistId = sourcePlaylist.id;
                // Any missing resource id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an invalid id, so callers must supply all four
                // array ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING for it.
                final boolean saveAfterExpand = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);

                    playlist = null;
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets only the id and name here; the remaining metadata is
                        // copied from the source before expand runs.
                        expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.name);
                        if (expandTask != null) {
                            String[] stringFiles = resources.getStringArray(filesResId);
                            String[] stringTitles = resources.getStringArray(titlesResId);
                            String[] stringDescriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] stringTrackTypes = resources.getStringArray(trackTypesResId);
                            expandTask.description = sourcePlaylist.description;
                            expandTask.album = sourcePlaylist.album;
                            expandTask.artist = sourcePlaylist.artist;
                            expandTask.image = sourcePlaylist.image;
                            playlist = expandTask.expand(stringFiles, stringTitles, stringDescriptions,
                                    stringTrackTypes).build();
                        }
                    }
                }
                // Catches a cancel that onStartCommand delivered while expand was running; the
                // partly built playlist is dropped before it reaches AudioService or
                // currentPlaylist.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(PLAYLIST_EXPANDED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist, so a later ACTION_SAVE writes the expanded
                        // version.
                        currentPlaylist = playlist;
                        doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(doneIntent);
                    }
                    // Saving runs after the broadcast, so receivers get PLAYLIST_EXPANDED before
                    // PLAYLIST_SAVED or the save error.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared playlist holds at this moment. If it is null, the
                // result is ERROR_SAVING plus an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * While the status is SAVING, loadTask holds the save task and is left running. A load or
     * expand that is still pending or running is marked cancelled.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                loadTask != null && (loadTask.isPending() ||
                        loadTask.isRunning()))
            loadTask.state =
                    Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expandTask != null && (expandTask.isPending() ||
                expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so only receivers registered in this app's
        // process get them, and no job may be sent before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns null for every non-fresh result, and the reason is left in status for the caller to
     * report.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistLoader();

        if (loadTask != null) {
            try {
                // The time is taken before load, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // A cancelled load returns without changing the status, which stays LOADING until
                // onHandleIntent sets CANCELLED_LOADING.
                if (loadTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loadTask.isCancelled() || loadTask.hasFailed()) return null;
                // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now,
                // the age is 90000000, which is over the limit, so the result is STALE. A
                // timestamp later than now gives a negative age and is also STALE. A limit of 0 or
                // less skips this check.
                long playlistAge = now - loadTask.timestamp;
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loadTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists, and that happens before
                    // onHandleIntent stores the playlist in currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException exception) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }  catch (final IOException exception) {
                playlist = null;
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any context without a reference to the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
            return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 disables the staleness check, so any playlist file that loads is reported as
     * loaded.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio429009_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name, and setStatus is the only writer shown.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (pref != null) {
            if (pref.contains(PREF_PLAYLIST_STATUS)) {
                final String statusName = pref.
                        getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is current before the
     * next broadcast is sent.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences pref = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();

            if (edit != null) {
                edit.putString(PREF_PLAYLIST_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, which is why every caller sets the status first. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent doneIntent = new Intent();
        doneIntent.setAction(ERROR);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            doneIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(doneIntent);
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and no file is
     * written.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save task is stored in loadTask, so onStartCommand and onDestroy see it through
            // the same field as a load task.
            Playlist.PlaylistLoader newLoadTask = new Playlist.PlaylistLoader(playlist);
            loadTask = newLoadTask;
            if (newLoadTask != null) {
                try {
                    loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(PLAYLIST_SAVED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(doneIntent);
                }  catch (final IOException exception) {
                    exception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
}
