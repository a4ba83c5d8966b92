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
 * A service that is to manage all activites related to loading, expanding and saving
 * playlists. It runs in its own thread.
 */
public class Audio429013_PlaylistManager extends IntentService {

    /**
	 * Intent action for a playlist LOAD operation.
	 */
	public static final String ACTION_LOAD =
		"com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.action.LOAD";

    /**
	 * Intent action for a playlist EXPAND operation.
	 */
	public static final String ACTION_EXPAND =
		"com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.action.EXPAND";

    /**
	 * Intent action for a playlist SAVE operation.
	 */
	public static final String ACTION_SAVE =
		"com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.action.SAVE";

    /**
	 * Intent action for a CANCEL operation.
	 */
	public static final String ACTION_CANCEL =
		"com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.action.CANCEL";

    /**
	 * Broadcast action for a PLAYLIST LOADED message.
	 */
	public static final String BROADCAST_LOADED =
		"com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
    /**
	 * Broadcast action for a PLAYLIST NOT LOADED message.
	 */
	public static final String BROADCAST_NOT_LOADED =
		"com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
	 * Broadcast action for a PLAYLIST EXPANDED message.
	 */
	public static final String BROADCAST_EXPANDED =
		"com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
    /**
	 * Broadcast action for a PLAYLIST SAVED message.
	 */
	public static final String BROADCAST_SAVED =
		"com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
	 * Broadcast action for an ERROR message.
	 */
	public static final String BROADCAST_ERROR =
		"com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.broadcast.ERROR";

    /**
	 * Extra holding the filename of the playlist.
	 */
	public static final String EXTRA_FILENAME =
		"com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME";

    /**
	 * Extra attached to a broadcast to provide the identifier of a playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.DJ.Slo.Gelanggang.PlaylistManager.extra.PLAYLIST_ID";

    /**
	 * Extra for the ACTION_LOAD operation with the maximum acceptable age of the stored
	 * playlist, in milliseconds. A value of 0 or less means no age limit.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.DJ.Slo.Gelanggang.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra with the name of the current PlaylistStatus. It is attached to ERROR and
     * NOT_LOADED broadcasts.
     */
    public static final String EXTRA_STATUS =
		"com.DJ.Slo.Gelanggang.PlaylistManager.extra.STATUS";

    /**
	 * Extra for the ACTION_EXPAND operation: string array resource id of the track files.
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILES_RES_ID";

    /**
	 * Extra for the ACTION_EXPAND operation: string array resource id of the track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID =
		"com.DJ.Slo.Gelanggang.PlaylistManager.extra.TITLES_RES_ID";

    /**
	 * Extra for the ACTION_EXPAND operation: string array resource id of the track
	 * descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.DJ.Slo.Gelanggang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
	 * Extra for the ACTION_EXPAND operation: string array resource id of the track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.DJ.Slo.Gelanggang.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
	 * Extra for the ACTION_EXPAND operation: if <code>true</code> and a filename is
	 * given, the expanded playlist is saved to that file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.DJ.Slo.Gelanggang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // current status; every change is also persisted to SharedPreferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    
    // SharedPreferences key used to persist the current status
    private static final String KEY_STATUS = "STATUS";

    // name of the SharedPreferences file holding the persisted status
    private static final String PREFS_NAME =
		"com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager";

    
    /**
     * Local broadcast manager used to send the status broadcasts.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Last loaded or expanded playlist.
     */
    private static Playlist loadedPlaylist = null;
    
    /**
     * To be able to cancel an ongoing playlist load or save operation, we have to
     * be able to address the Playlist.PlaylistLoader object currently being used for
     * load/save. This is that object.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    
    /**
     * To be able to cancel an ongoing playlist expand operation, we have to  be able to
     * address the Playlist.PlaylistExpander object currently being used for expand. This
     * is that object.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set to <code>true</code> when a CANCEL action is received.
     */
    private volatile boolean cancelled;

    
    /**
     * The default constructor is needed by the OS.
     */
    public Audio429013_PlaylistManager() {
		// The name given to super becomes the name of the single worker thread that runs
		// onHandleIntent.
		super("Audio429013_PlaylistManager");
	}

    /**
	 * Factory method to facilitate creating a LOAD intent.
	 *
	 * @param context Any Android context.
	 * @param filename The filename of the playlist to be loaded.
	 * @return LOAD intent with the filename and no limit on the playlist age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this class explicitly, so the action strings only have to be unique
		// within onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio429013_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// 0 means no age limit
		intent.putExtra(Audio429013_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		// Because this always puts 0, a load started here never ends as STALE; the one-day default
		// in onHandleIntent applies only when the extra is absent.
		return intent;
	}
	
	/**
	 * Reads the given file and attempts to load a playlist from it. If a playlist is
	 * found but is older than the given age, no playlist is returned.
	 *
	 * @param filename the file with a playlist to try loading.
	 * @param maxAgeMillisecs maximum accepted age of the playlist; 0 or less means no
	 * 			limit
	 * @return the loaded playlist, or <code>null</code> if no playlist could be loaded;
	 * 			the status is set to tell the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Every failure path leaves result null, so callers tell the reason apart by the status
		// only.
		Playlist result = null;

		// It is stored in the field before read starts so that onStartCommand and onDestroy can
		// mark it CANCELLED while the read runs.
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile == null)
			result = null;
		else {
			try {
				// The time is taken before reading, so the time spent reading does not add to the
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled read leaves the status as the caller set it, which is LOADING when
				// called from onHandleIntent; a failed one sets ERROR_LOADING.
				if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
					result = null;
				else {
					// after a successful read operation check how fresh the data is
					long age = now - playlistFile.timestamp;
					// Example: with maxAgeMillisecs 86400000, a timestamp 1000 ms before now gives
					// age 1000 and loads; a timestamp after now gives a negative age and is STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// the stored time is in the future or too long ago
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// as the loaded playlist and broadcasts LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}		
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return result;
	}


	/**
	 * Reads the last persisted status of the playlist manager service. It may be
	 * outdated, and it is UNKNOWN if the service has not run yet.
	 *
	 * @param contextWrapper any context wrapper used to read the persisted status
	 * @return the persisted status, or UNKNOWN if none was persisted.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    
	    SharedPreferences prefs = contextWrapper.getSharedPreferences(
	    		PREFS_NAME, MODE_PRIVATE);
	    // Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant,
	    // so renaming a PlaylistStatus constant breaks reading a status saved earlier.
	    if (prefs != null && prefs.contains(KEY_STATUS))
	    	result = PlaylistStatus.valueOf(
	    			prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

	    return result;
	}



	/**
	 * Helper method to return the action prefix without making a new instance of
	 * this class.
	 * 
	 * @return the action prefix that identifies broadcasts from the
	 * 		PlaylistManager.
	 */
	public static String getActionPrefix() {
		// This must stay the common prefix of all ACTION_ and BROADCAST_ strings; the EXTRA_ keys
		// use a different prefix and do not match it.
		return "com.DJ.Slo.Gelanggang.Audio429013.PlaylistManager.";
	}
	
	/**
	 * Sets the loaded playlist. The method does not make a copy of the playlist.
	 *
	 * @param playlist The just loaded Playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// The field is static, so it outlives this service instance and is shared with every
		// caller in the process.
		loadedPlaylist = playlist;
	}

	/**
	 * Returns the last loaded or expanded playlist; no copy is made.
	 *
	 * @return the currently loaded playlist, or <code>null</code>
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Saves the given playlist to the given filename, overwriting the existing file,
	 * and broadcasts SAVED on success or ERROR on failure.
	 * 
	 * @param playlist the playlist to save
	 * @param filename path of the file to write
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// make sure all required input is available
		if (playlist == null || filename == null || "".equals(filename)) {
			// The filename may be null here; broadcastError then leaves out the filename extra.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// onDestroy reads SAVING to leave a running write alone, so this has to be set before the
		// write starts.
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null)
			return;

		try {
			// writes the playlist into the given file, overwriting its content
			playlistFile.save(this, filename);
			
			// SAVED is set only if write returned without throwing.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * Sets the status and persists it.
	 *
	 * @param status the new status to be set
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting because broadcastError reads it on this same thread;
		// the persisted copy is what the static is...() helpers read.
		this.status = status;
	    SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			    // write current status value:
			    editor.putString(KEY_STATUS, status.name());
			    // make sure the value is saved:
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an ERROR with the current status.
	 *
	 * @param filename the name of the file the operation failed on, or
	 * 			<code>null</code>
	 * @param playlistId the id of the playlist the operation failed on, or
	 * 			<code>null</code>
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}


    
	/**
	 * @param c any context wrapper; status is global to ALL context
	 * @return <code>true</code> if status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper c) {
		// This reads the persisted value, which keeps the last status any instance wrote and stays
		// as it is after the service is gone.
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param c any context wrapper; status is global to ALL context
	 * @return <code>true</code> if status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param c any context wrapper; status is global to ALL context
	 * @return <code>true</code> if status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates the broadcaster object used to issue the status broadcasts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

        // broadcasts are only listened for within this application, so the local
        // broadcast manager is used
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is not cancelled here, so stopping the service does not cut off a write; a
	 * load or expand is cancelled.
	 */
	@Override
	public void onDestroy() {
		// cancel an unfinished load before being destroyed
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// cancel an unfinished expand before being destroyed
		if (expander != null) {
				if (expander.isPending() || expander.isRunning())
					expander.cancel();
		}
		// let IntentService do other cleanup
		super.onDestroy();
	}


	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents to this method one at a time on its worker thread, so LOAD,
		// EXPAND and SAVE never overlap; CANCEL comes in through onStartCommand instead.
		if (intent != null) {
			final String action = intent.getAction();		
			if (ACTION_LOAD.equals(action)) {
		    	// LOADING is persisted before the extras are checked, so isLoadingOrExpanding
		    	// reports it at once.
		    	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
		    	
		    	if (filename == null || "".equals(filename)) {
		    		// we were not given a file to load -- abort
		    	    setStatus(PlaylistStatus.ERROR_LOADING);
		    	    broadcastError(filename, null);
		    		return;
		    	}

		    	// This local shadows the static field of the same name; the field is set only
		    	// after success.
		    	Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

		    	// Cancellation wins over a result, so a playlist read just before a CANCEL is
		    	// dropped and not stored.
		    	if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
		    			(expander != null && expander.isCancelled())) {
		    		// task was cancelled; broadcast a CANCEL error
		    	    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    	    broadcastError(filename, null);
		    	}
		    	else if (loadedPlaylist != null) {
	    			if (loadedPlaylist != null) {
	    				// broadcast a LOADED message:
	    				Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				this.loadedPlaylist = loadedPlaylist;
	    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	    				broadcaster.sendBroadcast(broadcastIntent);
	    			}
					return;
				}
	    		else {
	    		    // broadcast a NOT LOADED message:
					Intent broadcastIntent = new Intent();
					// NOT_LOADED carries the status so receivers can tell STALE, NOT_FOUND and
					// ERROR_LOADING apart.
					broadcastIntent.setAction(BROADCAST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);					
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	
		    	// Only a playlist stored by an earlier LOAD or EXPAND in this process can be
		    	// expanded.
		    	Playlist loadedPlaylist = getLoadedPlaylist();
		    	if (loadedPlaylist == null) {
		    		// nothing to expand
		    	    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	    broadcastError(null, null);
		    		return;
		    	}
		    	
		    	// kept for the error broadcasts
		    	String playlistId = loadedPlaylist.id;
		    	// All four ids must be given; 0 is not a valid resource id, and getStringArray
		    	// throws Resources.NotFoundException for it.
		    	int filesResId =
		    			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	int titlesResId =
		    			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	int descriptionsResId =
		    			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	int typesResId =
		    			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Saving needs a non-empty filename and the flag; a null filename with the flag
		    	// set goes on to savePlaylist, which then broadcasts ERROR_SAVING.
		    	boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
		    			EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			
			// see if task wants to be cancelled
		    if (cancelled) {
		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	broadcastError(null, loadedPlaylist.id);
		    	return;
		    }
			else if (loadedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// the expander is kept in a field so that it can be cancelled
					expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
							loadedPlaylist.name);
					if (expander != null) {
						// get the arrays of track info
						String[] filenames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions =
								resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(typesResId);
						// copy the playlist meta-data from the loaded playlist before
						// expanding
						expander.author = loadedPlaylist.author;
						expander.location = loadedPlaylist.location;
						expander.description = loadedPlaylist.description;
						expander.image = loadedPlaylist.image;
						
						expandedPlaylist =
								expander.expand(filenames, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// An expander cancelled mid-way wins over any partial result.
			if (expander != null && expander.isCancelled()) {
	    		// task was cancelled; broadcast a CANCEL error
			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

        		AudioService.onPlaylistExpanded(expandedPlaylist);
				
    			if (expandedPlaylist != null) {
    				// broadcast an EXPANDED message:
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(BROADCAST_EXPANDED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// The expanded playlist replaces the stored one, so a later SAVE writes the
    				// expanded list.
    				this.loadedPlaylist = expandedPlaylist;
    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
    						expandedPlaylist.id);
    				broadcaster.sendBroadcast(broadcastIntent);
    			}
				
				// The save runs after the EXPANDED broadcast, so receivers see EXPANDED before
				// SAVED or ERROR.
				if (saveAfterExpanding)
					// saves the expanded playlist to the given filename, after which
					// it broadcasts a SAVED event if save was successful or an ERROR
					// event if not
					savePlaylist(expandedPlaylist, filename);
			}
			else {
				// no expanded playlist; broadcast an EXPAND error
			    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, playlistId);
			}
		}
			else if (ACTION_SAVE.equals(action)) {
		    	// savePlaylist sets SAVING again itself, but only after it has checked its input.
		    	setStatus(PlaylistStatus.SAVING);
				// save the currently loaded playlist; if nothing was loaded, an
				// ERROR is broadcast
				savePlaylist(getLoadedPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			} 
		}
	}

	/*
	 * A CANCEL action is handled here, before it is queued, so that a running task
	 * can be cancelled at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// This runs on the main thread before the intent is queued, so it can reach a task that is
		// still running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// flag checked by onHandleIntent once the current task returns
			cancelled = true;
			
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
					expander.cancel();
			}
			
			// Stopping the service leads to onDestroy, which cancels a running load or expand once
			// more.
			stopSelf();
		}
		// The CANCEL intent is still queued through super; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	

}
