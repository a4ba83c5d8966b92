/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts, and it stores a status name in a private
 * SharedPreferences file so that other components can query it through readStatus and the is...
 * helpers. A load reads a file through Playlist.PlaylistLoader, rejects it if it is too old, and
 * hands the result to AudioService. An expand builds a new playlist from resource string arrays
 * with Playlist.PlaylistExpander, and may then save it. The static currentPlaylist links the
 * steps: load and expand write it, and expand and save read it. A CANCEL intent is caught in
 * onStartCommand, which flags the running loader or expander so that the worker sees the
 * cancellation once the current step returns.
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

public class Audio429011_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Action names are built from this prefix, and with its trailing dot removed it also names the
	 * SharedPreferences file used by setStatus and readStatus.
	 */
	private static final String ACTION_PREFIX = "com.DJ.Slo.Gelanggang.Audio429011.PlaylistManager.";
	/**
	 * This differs from ACTION_PREFIX by lacking the Audio429011 segment, so extras are keyed
	 * "com.DJ.Slo.Gelanggang.PlaylistManager.extra.X".
	 */
	private static final String EXTRA_PREFIX = "com.DJ.Slo.Gelanggang.PlaylistManager.";
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * This is volatile because the worker thread assigns it while onStartCommand and onDestroy
	 * read it and set its state from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * It is set only in onStartCommand and is not cleared anywhere here, so later LOAD or EXPAND
	 * intents handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;

	public Audio429011_PlaylistManager() {
		// IntentService uses a worker thread and stops itself when there are no more intents to process,
		// so we don't have to worry about dispatching calls to worker threads,
		// or stopping the service ourselves.
		super("Audio429011_PlaylistManager");
	}

	/**
	 * @param context - the Context used to address the PlaylistManager service
	 * @param filename - the name of the file containing the playlist
	 * @return An Intent for the PlaylistManager that causes it to load the playlist stored in the
	 * specified file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
		final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio429011_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check in load, which tests maxAgeMillisecs > 0, so a
		// file loaded through this intent is accepted at any age; an intent without this extra
		// gets the 24-hour default instead.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or finds no
	 * file; each failure case except cancellation records a status that onHandleIntent later puts
	 * in its broadcast.
	 */
	private Playlist load(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus failedStatus = null;

		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// The time is taken before reading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
					if (playlistStorage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					// Returns null; only a failure sets a status (ERROR_LOADING). onHandleIntent
					// then reports either a cancellation or PLAYLIST_NOT_LOADED.
					return playlist;
				}
				// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now,
				// age is 90,000,000, which exceeds the limit, so the result is STALE; a timestamp
				// in the future gives a negative age, which is also STALE.
				long age = now - playlistStorage.timestamp;
				if (maxAgeMillisecs > 0
						&& (age < 0 || age > maxAgeMillisecs)) {
					failedStatus = PlaylistStatus.STALE;
				} else {
					playlist = playlistStorage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before onHandleIntent stores it as
					// current and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				failedStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failedStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (failedStatus != null) setStatus(failedStatus);
		}
		return playlist;
	}

	/**
	 *
	 * @param contextWrapper - ContextWrapper that provides access to the SharedPreferences file
	 * @return The value written to the SharedPreferences file controlled by us,
	 * or PlaylistStatus.UNKNOWN if we never wrote to the file.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one in setStatus, or this always returns UNKNOWN.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the given playlist to the specified filename
	 * @param playlist - the Playlist to save
	 * @param filename - the filename for the saved playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename ends as ERROR_SAVING; broadcastError leaves the filename
		// extra off when it is null.
		if (playlist == null
				|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (playlistStorage == null) return;
		try {
			playlistStorage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent completionIntent = new Intent();
			completionIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// This literal equals EXTRA_PREFIX + "extra.FILENAME", so receivers read it with the
			// same key as other broadcasts.
			completionIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(completionIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Store the new status in an application preference file.
		SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so any ContextWrapper can
	 * call them without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		/*
		 * Get the local broadcast manager used to send results
		 */
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while a save is in progress, so a pending save is
		// allowed to finish.
		if (status != PlaylistStatus.SAVING
				&& playlistStorage != null
				&& (playlistStorage.isPending()
				|| playlistStorage.isRunning())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
			final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is absent; intents from createLoadIntent
			// carry 0, which disables the age check.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 24 hour default
			if (filename == null
					|| "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = load(filename, maxAgeMillisecs);
			// Cancellation is checked only after load returns, because the worker cannot be
			// interrupted while it reads.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if ((playlistStorage != null && playlistStorage.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The broadcast carries the status load left behind, such as STALE, NOT_FOUND or
			// ERROR_LOADING; after a plain cancellation it is still LOADING.
			if (playlist == null) {
				Intent completionIntent = new Intent();
				completionIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
				completionIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
				completionIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				broadcaster.sendBroadcast(completionIntent);
				return;
			}
			if (playlist != null) {
				Intent completionIntent = new Intent();
				completionIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
				completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is stored before the broadcast, so receivers that call
				// getCurrentPlaylist see the new one.
				setCurrentPlaylist(playlist);
				completionIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				completionIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
				broadcaster.sendBroadcast(completionIntent);
			}
			return;
		} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The expanded result goes to AudioService and becomes currentPlaylist.
			String playlistId = playlist.id;
			final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
			final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
			final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
			final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
			final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
			final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
			int filesXmlId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesXmlId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsXmlId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesXmlId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables the save; a null filename passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Resources resources;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				playlist = null;
				return;
			} else if (playlist == null || (resources = getResources()) == null) {
				playlist = null;
			} else {
				// The expander copies the id, name and defaults of the current playlist, so tracks
				// taken from the arrays inherit those defaults.
				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (playlistExpander != null) {
					String[] filesArray = resources.getStringArray(filesXmlId);
					String[] titlesArray = resources.getStringArray(titlesXmlId);
					String[] descriptionsArray = resources.getStringArray(descriptionsXmlId);
					String[] trackTypesArray = resources.getStringArray(trackTypesXmlId);
					playlistExpander.defaultTrackFolder = playlist.defaultTrackFolder;
					playlistExpander.defaultTrackType = playlist.defaultTrackType;
					playlistExpander.defaultTitle = playlist.defaultTitle;
					playlistExpander.defaultDescription = playlist.defaultDescription;
					playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();

				} else {
					playlist = null;
				}
			}
			// A cancellation during expansion is detected only afterwards, and the built playlist
			// is discarded without becoming current.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				// The order is: EXPANDED status, AudioService notified, currentPlaylist replaced
				// and PLAYLIST_EXPANDED broadcast; an optional save then moves the status on to
				// SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent completionIntent = new Intent();
					completionIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					completionIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(completionIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
			// This saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = getCurrentPlaylist();
			savePlaylist(playlist, filename);
		} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread, because onHandleIntent runs queued
			// intents in order and would reach it only after the running work had finished.
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
