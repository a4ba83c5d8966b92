/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the LOAD, EXPAND, SAVE and CANCEL action suffixes under getActionPrefix(). Each step
 * records a PlaylistStatus through setStatus, which keeps it in the status field and also commits
 * it to shared preferences, so the static helpers such as getStatus and isLoadingOrExpanding can
 * check progress from any ContextWrapper. Results are shared through the static currentPlaylist,
 * handed to AudioService callbacks and announced with local broadcasts. CANCEL is caught in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks after
 * loading or expanding.
 */
package com.DJ.Slo.Gelanggang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio429014_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate, so every broadcast path depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
	 * once set it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance and by setCurrentPlaylist and getCurrentPlaylist;
	 * LOAD and EXPAND replace it only on success, while EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The expander and loader fields hold the worker's current objects so that onStartCommand and
	 * onDestroy, running on the main thread, can cancel them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError reads it, so the
	 * specific status must be set before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Audio429014_PlaylistManager() {
		super("Audio429014_PlaylistManager");
	}
	
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so this request loads the file
	 * however old it is; an intent without the extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(android.content.Context context, String playlistFilename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio429014_PlaylistManager.class);
		intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	/**
	 * Returns null when the read is cancelled or fails, when the file is stale, or on an I/O
	 * error. Only a cancel leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return playlist;
		}
		
		PlaylistStatus loaderError = null;
		
		try {
			// The clock is read before load(), so the age is measured from when the read began.
			long currentTimeMillis = System.currentTimeMillis();
			this.loader.load(this, playlistFilename);
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Example with the one-day default of 86,400,000 ms: a timestamp two days old gives a
			// delta of 172,800,000 and is STALE; a timestamp in the future gives a negative delta
			// and is also STALE.
			long deltaMillis = currentTimeMillis - this.loader.timestamp;
			if ((maxAgeMillis > 0) && ((deltaMillis < 0) || (deltaMillis > maxAgeMillis))) {
				// Age is stale.
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Load the playlist.
			playlist = this.loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			loaderError = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			loaderError = PlaylistStatus.ERROR_LOADING;
		}
		if (loaderError != null) {
			setStatus(loaderError);
		}
		
		return playlist;
	}
	
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named by the action prefix without its trailing dot, the same
		// name setStatus writes to.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	public static String getActionPrefix() {
		return "com.DJ.Slo.Gelanggang.Audio429014.PlaylistManager.";
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio429014_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		
		// A null or empty filename, a null playlist, or an IOException from save all reach the
		// ERROR_SAVING path below; only a successful save returns early.
		if ((playlist != null) && (playlistFilename != null) && (!"".equals(playlistFilename))) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Saving reuses the loader field, which is why onDestroy leaves the loader alone while
			// the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			
			try {
				this.loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				// Send a local broadcast that the playlist was saved.
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", playlistFilename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A null playlist object or filename is treated as an internal error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so a getStatus call made after setStatus returns sees the
		// new value.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Null filename or ID arguments are simply left out of the broadcast.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		// Send a local broadcast reporting the current error status.
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// A running load is marked cancelled by setting its state directly; during SAVING the
		// loader is left alone because savePlaylist is using it.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending() || this.loader.isRunning()))) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			String playlistFilename = intent.getStringExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME");
			// Defaults to one day.
			long maxAgeMillis = intent.getLongExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			if ((playlistFilename == null) || ("".equals(playlistFilename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
			
			// Cancellation is checked before the null result, so a cancelled read reports
			// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
			if (this.cancelled 
					|| ((this.loader != null) && this.loader.isCancelled()) 
					|| ((this.expander != null) && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			
			// The status sent here is the reason: STALE, NOT_FOUND or ERROR_LOADING.
			if (playlist == null) {
				// Send a local broadcast that the playlist was not loaded.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.STATUS", this.status.name());
				notLoadedIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", playlistFilename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				
			} else {
				
				if (playlist != null) {
					// Send a local broadcast that the playlist was loaded.
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success, so a failed load keeps the previous playlist for
					// EXPAND and SAVE.
					currentPlaylist = playlist;
					loadedIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", playlistFilename);
					loadedIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			
			Playlist playlist = null;
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// The ID is kept here because currentPlaylist is replaced when expansion succeeds.
			Playlist incompletePlaylist = currentPlaylist;
			if (incompletePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String incompletePlaylistId = incompletePlaylist.id;
			
			// All four IDs must name string arrays, since 0 is not a valid resource ID for
			// getStringArray.
			int filesResId = intent.getIntExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			String playlistFilename = intent.getStringExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding = false;
			// Example: an empty filename disables saving; a null filename still reads the flag,
			// and savePlaylist then ends in ERROR_SAVING.
			if (!"".equals(playlistFilename)) {
				saveAfterExpanding = intent.getBooleanExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			
			// Catches only a cancel that arrived before expansion began; one during expand() is
			// caught by the isCancelled check after it.
			if (this.cancelled) {
				// Send a local broadcast that the playlist was not expanded.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, incompletePlaylist.id);
				playlist = null;
				return;
				
			} else if ((incompletePlaylist != null) && (getResources() != null)) {
				
				// The expander takes the ID, name and metadata of the incomplete playlist and
				// fills in tracks from the four arrays.
				this.expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.name);
				if (this.expander != null) {
					String[] files = getResources().getStringArray(filesResId);
					String[] titles = getResources().getStringArray(titlesResId);
					String[] descriptions = getResources().getStringArray(descriptionsResId);
					String[] trackTypes = getResources().getStringArray(trackTypesResId);
					this.expander.description = incompletePlaylist.description;
					this.expander.author = incompletePlaylist.author;
					this.expander.category = incompletePlaylist.category;
					this.expander.location = incompletePlaylist.location;
					playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
			
			if ((this.expander != null) && this.expander.isCancelled()) {
				// Send a local broadcast that the playlist was not expanded.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, incompletePlaylistId);
				
			} else {
				
				if (playlist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, before currentPlaylist is
					// replaced below.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						// Send a local broadcast that the playlist was expanded.
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
					// EXPANDED is visible only briefly.
					if (saveAfterExpanding) {
						savePlaylist(playlist, playlistFilename);
					}
					
				} else {
					// Send a local broadcast that the playlist was not expanded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, incompletePlaylistId);
				}
			}
			
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			
			// Uses currentPlaylist as it is now; if it is null the save ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String playlistFilename = intent.getStringExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, playlistFilename);
			
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while the worker is still busy with an earlier intent.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for a
				// loader or expander still running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
