/*
 * An IntentService that loads, expands and saves one playlist. onHandleIntent runs these jobs one
 * at a time on its worker thread. Each step writes its PlaylistStatus both to a field and to
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers.
 * Results go out as local broadcasts, and broadcaster must be created in onCreate before any of
 * them. The static currentPlaylist is shared state: loads and expansions replace it, while
 * expansions and saves read it. A cancel intent is handled at once in onStartCommand, which flags
 * the running loader or expander instead of waiting in the queue.
 */
package com.DJ.Slo.Gelanggang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio428487_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share the prefix from getActionPrefix. A static method call is valid
	 * inside these static initializers.
	 */
	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	private static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.DJ.Slo.Gelanggang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.DJ.Slo.Gelanggang.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.DJ.Slo.Gelanggang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.DJ.Slo.Gelanggang.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.DJ.Slo.Gelanggang.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.DJ.Slo.Gelanggang.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.DJ.Slo.Gelanggang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.DJ.Slo.Gelanggang.Audio428487.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * This is static, so it outlives each service instance. It is written by successful loads, by
	 * expansions and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The field is volatile because onStartCommand sets it on the main thread while onHandleIntent
	 * reads it on the worker thread. Nothing resets it in this instance once it is set.
	 */
	private volatile boolean cancelled;
	/**
	 * This holds the last value passed to setStatus, and the broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	public Audio428487_PlaylistManager() {
		super("Audio428487_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved file at any age. A load intent without
	 * the extra would default to one day instead.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(
				Audio428487_PlaylistManager.ACTION_LOAD, null, context,
				Audio428487_PlaylistManager.class);
		intent.putExtra(Audio428487_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio428487_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Returns null whenever the result is stale, failed, missing or cancelled, and sets the
	 * matching status. A cancelled but not failed loader leaves the status at LOADING, and the
	 * caller detects the cancellation itself. Example: maxAge is one day and the file was saved
	 * two days ago, so age exceeds maxAge, the status becomes STALE and null is returned. A
	 * timestamp in the future gives a negative age, which is also stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist list = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A non-positive maximum age accepts the saved playlist whatever its age.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						list = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the list before onHandleIntent stores it in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(list);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}

	/**
	 * The status is stored by enum name, as setStatus writes it with name(). Enum.valueOf throws
	 * IllegalArgumentException for any other string.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(
				Audio428487_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio428487_PlaylistManager.PREF_STATUS)) {
			value = PlaylistStatus.valueOf(prefs.getString(
					Audio428487_PlaylistManager.PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	public static String getActionPrefix(){
		return "com.DJ.Slo.Gelanggang.Audio428487.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio428487_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A successful save returns early, so the last two lines run only for a null playlist, a null
	 * or empty filename, or an IOException. In those cases the error broadcast carries
	 * ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later cancel or onDestroy acts on the save's
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction(Audio428487_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						Audio428487_PlaylistManager.EXTRA_FILENAME,
						filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a component that calls readStatus after the following
	 * broadcast sees this value.
	 */
	private void setStatus(final PlaylistStatus state) {
		status = state;
		final SharedPreferences prefs = getSharedPreferences(
				Audio428487_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio428487_PlaylistManager.PREF_STATUS,
						state.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(Audio428487_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio428487_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio428487_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					Audio428487_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted value, not the field. That value stays in preferences after
	 * the service is destroyed.
	 */
	static boolean isExpanding(final ContextWrapper conWrapper) {
		return readStatus(conWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper conWrapper) {
		final PlaylistStatus playlistState = readStatus(conWrapper);
		return playlistState == PlaylistStatus.LOADING
				|| playlistState == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper conWrapper) {
		final PlaylistStatus playlistState = readStatus(conWrapper);
		return playlistState == PlaylistStatus.SAVING
				|| playlistState == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left alone. Otherwise a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio428487_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(Audio428487_PlaylistManager.EXTRA_FILENAME);
				// Without the extra, a saved playlist older than one day counts as stale.
				final long maxAgeMillis = intent.getLongExtra(
						Audio428487_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist list = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after the load returns, and it wins even if a
					// list was loaded. The expander checked here is any one left from an earlier
					// expansion in this instance.
					if (cancelled
							|| (loader != null && loader.isCancelled() == true)
							|| (expander != null && expander.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (list != null) {
						if (list != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Audio428487_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist get the new list.
							Audio428487_PlaylistManager.currentPlaylist = list;
							broadcastIntent.putExtra(
									Audio428487_PlaylistManager.EXTRA_FILENAME,
									filename);
							broadcastIntent
									.putExtra(
											Audio428487_PlaylistManager.EXTRA_PLAYLIST_ID,
											list.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// EXTRA_STATUS tells receivers why nothing loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(Audio428487_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent
								.putExtra(
										Audio428487_PlaylistManager.EXTRA_STATUS,
										status.name());
						broadcastIntent
								.putExtra(
										Audio428487_PlaylistManager.EXTRA_FILENAME,
										filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					return;
				}
			} else if (Audio428487_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy is taken so the rest of this expansion keeps using the same
				// playlist even after the static field is replaced.
				final Playlist currentPlaylist = Audio428487_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = currentPlaylist.id;
				// Each array id defaults to 0, so callers are expected to supply all four resource
				// ids.
				final int filesRId = intent
						.getIntExtra(
								Audio428487_PlaylistManager.EXTRA_FILES_RES_ID,
								0);
				final int titlesRId = intent
						.getIntExtra(
								Audio428487_PlaylistManager.EXTRA_TITLES_RES_ID,
								0);
				final int descriptionsRId = intent
						.getIntExtra(
								Audio428487_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
								0);
				final int trackTypesRId = intent
						.getIntExtra(
								Audio428487_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
								0);
				final String filename = intent
						.getStringExtra(Audio428487_PlaylistManager.EXTRA_FILENAME);
				// Saving needs both a non-empty filename and the extra set to true. A null
				// filename gets past this test, but savePlaylist then reports ERROR_SAVING.
				boolean save = "".equals(filename) ? false : intent
						.getBooleanExtra(
								Audio428487_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
								false);
				Playlist list;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					list = null;
					return;
				} else if (currentPlaylist == null) {
					list = null;
				} else {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.name);
						if (expander != null) {
							final String[] files = res
									.getStringArray(filesRId);
							final String[] titles = res
									.getStringArray(titlesRId);
							final String[] descriptions = res
									.getStringArray(descriptionsRId);
							final String[] trackTypes = res
									.getStringArray(trackTypesRId);
							// The id and name go to the constructor, and format, location, comment
							// and flags are copied across. The built list keeps the current
							// playlist's metadata.
							final Playlist.PlaylistExpander activeExpander = expander;
							activeExpander.format = currentPlaylist.format;
							activeExpander.location = currentPlaylist.location;
							activeExpander.comment = currentPlaylist.comment;
							activeExpander.flags = currentPlaylist.flags;
							list = activeExpander
									.expand(files, titles, descriptions,
											trackTypes)
									.build();
						} else {
							list = null;
						}
					} else {
						list = null;
					}
				}
				// A cancel that arrived during expand wins over a built list.
				if (expander != null && expander.isCancelled() == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (list != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist. currentPlaylist is
					// replaced only below.
					AudioService.onPlaylistExpanded(list);

					if (list != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(Audio428487_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static list is replaced before the broadcast goes out, and before
						// any save.
						Audio428487_PlaylistManager.currentPlaylist = list;
						broadcastIntent.putExtra(
								Audio428487_PlaylistManager.EXTRA_PLAYLIST_ID,
								list.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving comes after the EXPANDED broadcast, so receivers hear EXPANDED first
					// and then SAVED or an error.
					if (save) {
						savePlaylist(list, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (Audio428487_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist makes savePlaylist end in ERROR_SAVING.
				savePlaylist(
						Audio428487_PlaylistManager.currentPlaylist,
						intent.getStringExtra(Audio428487_PlaylistManager.EXTRA_FILENAME));
			} else if (Audio428487_PlaylistManager.ACTION_CANCEL.equals(action)) {
				/*
				 * Nothing to do - the cancel request is handled in
				 * onStartCommand.
				 */
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs at once on the main thread. In
			// onHandleIntent the cancel would wait behind the job it is meant to stop.
			if (Audio428487_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					/*
					 * Cancel any load in progress.
					 */
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					/*
					 * Cancel any expansion in progress.
					 */
					expander.cancel();
				}
				// stopSelf ends the service once queued work is done, and onDestroy also cancels a
				// running expander.
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent, which does nothing for a cancel.
		return super.onStartCommand(intent, flags, startId);
	}
}
