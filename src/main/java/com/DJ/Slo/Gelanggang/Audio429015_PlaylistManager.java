/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread.
 * onHandleIntent picks the job by intent action and reports each outcome as a local broadcast. The
 * static currentPlaylist is shared: a successful load or expand replaces it, SAVE writes it out,
 * and EXPAND needs one already set by a load or setCurrentPlaylist. Each status change is also
 * persisted in private SharedPreferences, so the static is* helpers can query progress from any
 * ContextWrapper. CANCEL is acted on in onStartCommand on the main thread, touching the volatile
 * cancelled, fileLoader and expander fields while the worker may still be running.
 */
package com.DJ.Slo.Gelanggang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists on a
 * background thread.
 * Handled actions are:<ul>
 *
 *     <li>{@code com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.action.CANCEL}:
 *     Cancels the current load or expansion. This action is handled in
 *     {@link #onStartCommand(Intent, int, int)}.
 *     </li>
 *
 *     <li>{@code com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.action.LOAD}:
 *     Attempts to load a {@link Playlist} from the file named in the
 *     {@code com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME} intent
 *     extra parameter.
 *     </li>
 *
 *     <li>{@code com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.action.EXPAND}:
 *     Attempts to expand the current playlist with the file, title, description and
 *     track type string array resources named in the intent extras.
 *     </li>
 *
 *     <li>{@code com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.action.SAVE}:
 *     Attempts to write the current {@link Playlist} to the file named in the
 *     {@code com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME}
 *     intent extra parameter.
 *     </li>
 *
 * </ul>
 * Results are sent as local broadcasts.
 */
public class Audio429015_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives each service instance and is seen by every instance the
     * system creates for later intents.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save, so that onStartCommand and onDestroy can reach
     * and cancel it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio429015_PlaylistManager() {
        super("Audio429015_PlaylistManager");
    }

    /**
     * Builds an intent that starts this service to perform action <strong>LOAD</strong>
     * with the given parameters.
     * If the service is already performing a task, this action will be queued.
     *
     *
     * @param context   the context to use
     * @param filename  the filename to load from
     *
     * @return          an {@link Intent} containing all required parameters to start the service
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component class makes the intent target this service, and the action string
        // must match the one compared in onHandleIntent.
        Intent intent = new Intent(
                "com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.action.LOAD",
                null, context, Audio429015_PlaylistManager.class);

        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, since it only applies when
        // maxAge > 0; an intent without this extra gets one day instead.
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from the given file.
     *
     * @param filename  filename to load from
     * @param maxAge    max age in millisecs; no limit if not positive
     * @return          a new {@link Playlist}, or {@code null} if we couldn't get one
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Captured before loading, so the age is measured from when the load began rather
                // than when it ended.
                long startTime = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // A cancelled load that did not fail sets no status here, so status stays LOADING
                // and null is returned; onHandleIntent then detects the cancellation.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // Example: maxAge 86400000 and a timestamp 100000000 ms before startTime gives
                    // age 100000000 > maxAge, so STALE is set and null returned. A timestamp after
                    // startTime gives a negative age, also treated as stale, but only when maxAge
                    // is positive.
                    long age = startTime - fileLoader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // register the current playlist with AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ffe) {
                // Must stay ahead of the IOException catch, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                ioe.printStackTrace();
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name matching no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    final static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix shared by every action and broadcast string used here, e.g. prefix +
     * "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.";
    }

    /**
     * Sets the supplied playlist as the current local one.
     * @param playlist  the {@link Playlist} to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and the
        // error broadcast; success returns early, so that tail runs only for such input or an
        // IOException.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in fileLoader like a load, but onDestroy leaves it running because status is
            // SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent completeIntent = new Intent();
                completeIntent.setAction(
                        "com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.broadcast.PLAYLIST_SAVED");
                completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                completeIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", filename);
                localBroadcaster.sendBroadcast(completeIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field before persisting, so broadcasts sent right after see the new value;
     * commit() writes synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status.
     *
     * @param filename      the filename
     * @param playlistId    the playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        // The STATUS extra carries the last value from setStatus; FILENAME and PLAYLIST_ID are
        // added only when non-null.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcaster.sendBroadcast(errorIntent);
    }

    /**
     * @return  the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, which remains after the service stops until the next setStatus,
     * so these helpers report the last recorded state.
     */
    final static boolean isExpanding(ContextWrapper context) {
        return readStatus(context).equals(PlaylistStatus.EXPANDING);
    }

    final static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    final static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onHandleIntent runs; every broadcast sent here goes through it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (!status.equals(PlaylistStatus.SAVING)) { // a running save is not cancelled
            if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel a load
            }
        }
        // Unlike the loader, a running or pending expansion is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent    an {@link Intent}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so the LOAD, EXPAND and SAVE
        // jobs never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME");
                // 1 day = 86400000 millisecs
                long maxAge =
                        intent.getLongExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename never reaches the loader and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Any of three cancel signals turns the result into CANCELLED_LOADING: the
                    // instance flag, the loader state, or an expander left over from an earlier
                    // EXPAND in this instance.
                    if (!cancelled && ((fileLoader == null || !fileLoader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()))) {
                        if (pl != null) {
                            Intent completeIntent = new Intent();
                            completeIntent.setAction(
                                    "com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful, uncancelled
                            // load.
                            currentPlaylist = pl;
                            completeIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", filename);
                            completeIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.PLAYLIST_ID",
                                    pl.id);
                            localBroadcaster.sendBroadcast(completeIntent);
                        } else {
                            Intent failIntent = new Intent();
                            failIntent.setAction(
                                    "com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded, e.g. STALE, NOT_FOUND
                            // or ERROR_LOADING as set by loadPlaylist.
                            failIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.STATUS", status.name());
                            failIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", filename);
                            localBroadcaster.sendBroadcast(failIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that a concurrent setCurrentPlaylist cannot change the
                // source playlist part way through the expansion.
                Playlist pl = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (pl != null) {
                    playlistId = pl.id;
                    // A missing extra yields id 0, which names no resource, so the matching
                    // getStringArray call throws Resources.NotFoundException.
                    int fileArrRes = intent.getIntExtra(
                            "com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleArrRes = intent.getIntExtra(
                            "com.DJ.Slo.Gelanggang.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descArrRes = intent.getIntExtra(
                            "com.DJ.Slo.Gelanggang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeArrRes = intent.getIntExtra(
                            "com.DJ.Slo.Gelanggang.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename =
                            intent.getStringExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME");
                    // Only an empty string turns saving off; a null filename still counts as true
                    // here and is then rejected by savePlaylist as ERROR_SAVING.
                    boolean save = !"".equals(saveFilename);
                    final boolean saveAfterExpanding = intent.getBooleanExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && save;

                    // A cancel that arrived before expansion started ends the request at once,
                    // without creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        if (pl != null) {
                            Resources res = getResources();
                            if (res != null ) {
                                // A fresh expander per request, kept in the field so that
                                // onStartCommand and onDestroy can cancel it.
                                expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                                if (expander != null) {
                                    // carry the playlist's attributes over to the expansion
                                    expander.author = pl.author;
                                    expander.trackCount = pl.trackCount;
                                    expander.version = pl.version;
                                    expander.created = pl.created;
                                    // The four arrays are passed in the order files, titles,
                                    // descriptions, track types, and build() produces the new
                                    // playlist.
                                    newPlaylist = expander.expand(res.getStringArray(fileArrRes),
                                            res.getStringArray(titleArrRes),
                                            res.getStringArray(descArrRes),
                                            res.getStringArray(typeArrRes))
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancel during the expansion takes precedence over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            // The order is status EXPANDED, AudioService notified, currentPlaylist
                            // replaced and broadcast, then the optional save.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, and
                            // currentPlaylist has not been replaced yet.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent completeIntent = new Intent();
                                completeIntent.setAction(
                                        "com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                completeIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.PLAYLIST_ID",
                                        newPlaylist.id);
                                localBroadcaster.sendBroadcast(completeIntent);
                            }
                            if (saveAfterExpanding) {
                                // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so
                                // after a save the persisted status is no longer EXPANDED.
                                savePlaylist(newPlaylist, saveFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; if none has been loaded or set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so CANCEL takes effect at once instead of
     * waiting behind the running job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.DJ.Slo.Gelanggang.Audio429015.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Nothing resets this flag, so it stays set for the rest of this instance's life.
                cancelled = true;
                if (fileLoader != null) {
                    // The load is cancelled by setting the loader state directly, which
                    // loadPlaylist's isCancelled check and the LOAD branch then observe.
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, so it also reaches onHandleIntent, where
        // that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
