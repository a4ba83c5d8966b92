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

public class Audio429007_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts use this prefix; extras use EXTRA_PREFIX, so receivers must use these
	 * constants, not rebuilt strings.
	 */
	private static final String PREFIX = "com.DJ.Slo.Gelanggang.Audio429007.PlaylistManager.";
	/* Intent extras use a prefix without the activity name. */
	private static final String EXTRA_PREFIX = "com.DJ.Slo.Gelanggang.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.DJ.Slo.Gelanggang.Audio429007.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86400000. This applies only when a load intent has no max age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;

	/**
	 * Static, so it outlives each service instance; load and expand replace it, and save reads it.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

//region PlaylistManager()
	public Audio429007_PlaylistManager() {
		super("Audio429007_PlaylistManager");
	}
//endregion

//region ACTION_LOAD
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio429007_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 makes loads from this intent accept a playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist from the given file if it isn't older than the given age.
	 * A maximum age of zero or less accepts a playlist of any age.
	 * @return The playlist, or null if it is too old, was not read or loading failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			PlaylistStatus stat = null;
			
			try {
				// The time is taken before loading, so a slow read does not add to the age.
				long currentTimeMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and does not set a status here.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTimeMilliseconds - loader.timestamp;
					// Example: with a timestamp of 1000 and a current time of 86402000, the age is
					// 86401000, which is over one day, so the playlist is stale. A negative age (a
					// timestamp in the future) is stale unless any age is accepted.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						stat = PlaylistStatus.STALE;
					}
				} else if (loader.hasFailed()) {
					stat = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException x) {
				stat = PlaylistStatus.NOT_FOUND;
			} catch (IOException x) {
				x.printStackTrace();
				stat = PlaylistStatus.ERROR_LOADING;
			}
			if (stat != null) {
				setStatus(stat);
			}
		}
		
		return playlist;
	}
//endregion

//region ACTION_EXPAND
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Expands the last playlist with the string arrays named by the intent's resource ids,
	 * broadcasts the expanded playlist and saves it if the intent asks for that and names a file.
	 */
	private void expandPlaylist(Intent intent) {
		Playlist playlist = null;
		Playlist original = lastPlaylist;
		if (original != null) {
			// Keeps the original id for the error broadcasts below.
			String playlistId = original.id;
			boolean shouldSave = false;
			// All four ids must name string arrays. A missing extra gives 0, which getStringArray
			// rejects with Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				shouldSave = true;
			
			// A cancel that came before expanding starts is reported with the original id.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			} else if (original != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(original.id, original.name);
					
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = original.author;
						expander.location = original.location;
						expander.description = original.description;
						expander.image = original.image;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(ACTION_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers calling getLastPlaylist see the
					// expanded playlist.
					lastPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				
				// Saving follows the EXPANDED broadcast, so a failed save then sends an ERROR
				// broadcast as well.
				if (shouldSave) {
					savePlaylist(playlist, filename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		// Without a last playlist, the error carries no file name or id.
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
	}
//endregion

//region ACTION_SAVE
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * Saves the playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// While the status is SAVING, onDestroy leaves the loader running so the file can be
			// written completely.
			setStatus(PlaylistStatus.SAVING);
			
			try {
				// Replaces the loader field, so a cancel now targets this save.
				loader = new Playlist.PlaylistLoader(playlist);
				
				if (loader == null) {
					return;
				} else {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent i = new Intent();
					i.setAction(ACTION_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
//endregion

//region ACTION_CANCEL
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
//endregion

//region BROADCAST
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	
	public static final String ACTION_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * The name of the current playlist status, sent with error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * The id of the playlist a broadcast refers to.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	public static final String ACTION_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String ACTION_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcasts the current status as an error, with the file name and playlist id where given.
	 */
	 private void broadcastError(String filename, String playlistId) {
	 	Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status that the caller has just set.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
//endregion

//region Static utility methods
	/**
	 * Returns the prefix of the actions and broadcasts of this service.
	 */
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Returns the most recently loaded or expanded playlist.
	 * @return The most recently loaded or expanded playlist.
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Sets the current playlist.
	 *
	 * @param playlist A {@link Playlist} object
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * Reads the playlist status from the shared preferences.
	 *
	 * @param ctx A context
	 * @return The current playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if (settings != null && settings.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
//endregion

//region Status
	/**
	 * Sets the status and stores it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is persisted so that other components can read it through readStatus. commit
		// writes synchronously, on the worker thread for handled intents.
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
//endregion

//region Service life cycle
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled during SAVING, so a save can finish writing.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				
				// LOADING is set even when the filename then turns out to be missing.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxMilliseconds);

					// Checked after loading, because a cancel arrives on the main thread while the
					// load runs.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { /* Load interrupted. */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
						final Intent i = new Intent();
						i.setAction(ACTION_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				expandPlaylist(intent);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = lastPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* Cancelling is handled in onStartCommand. */
			}
		}
	}
	
	/**
	 * Handles the cancel action at once, before it is queued for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel acts at once on the main thread. The cancelled flag is never reset, so every
		// later intent handled by this instance sees it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			// Stopping the service calls onDestroy, which also cancels a loader or expander that
			// is still running.
			stopSelf();
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
//endregion
}
