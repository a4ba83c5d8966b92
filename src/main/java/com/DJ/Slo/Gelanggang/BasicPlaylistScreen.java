package com.DJ.Slo.Gelanggang;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The playlist screen of Audio428487, Audio429010 and Audio429015. Its own PlaylistManager LOADs the
 * saved list, EXPANDs the screen's four arrays (and saves them) when none is saved, and SAVEs it when
 * the screen stops. A tapped row plays through the bound AudioService. The row's context menu offers
 * "Track info": dialog 3 (progress) starts the fetch through the screen's helpers, dialog 2 shows it.
 */
public abstract class BasicPlaylistScreen extends AndromoActivity implements
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static final String EXTRA = "com.DJ.Slo.Gelanggang.PlaylistManager.extra.";
	private static final String STATE_CHANGED = "com.DJ.Slo.Gelanggang.broadcast.STATE_CHANGED";

	private final Class<?> manager;
	private final String managerPrefix;
	private final int titleRes;
	/** The screen's files, titles, descriptions and types arrays. */
	private final int[] trackArrays;
	private final Handler handler = new Handler();

	Playlist playlist;
	private RecyclerView recyclerView;
	private AudioService audioService;
	private boolean serviceBound;

	/** The running track-info fetch and the track it is for; null when none. */
	BackgroundTask<?, ?> metadataTask;
	AudioItem pendingTrack;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;

	BasicPlaylistScreen(Class<?> manager, String managerPrefix, int titleRes, int... trackArrays) {
		this.manager = manager;
		this.managerPrefix = managerPrefix;
		this.titleRes = titleRes;
		this.trackArrays = trackArrays;
	}

	/*
	 * What each screen gives: the list its manager loaded or expanded last, and the handing of a
	 * list to the manager (to expand or save); the stream whose status page could not be read (set
	 * by the stream helper, not asked again); its four track-info helpers: stream status, tags,
	 * title-and-description fallback, and the toast when there is no track to ask about.
	 */
	abstract Playlist managerPlaylist();
	abstract void setManagerPlaylist(Playlist playlist);
	abstract String lastFailedStream();
	abstract MetadataFetchTask.ResultListener streamListener(AudioItem track);
	abstract InfoListener tagListener(AudioItem track);
	abstract Runnable fallback(AudioItem track);
	abstract Runnable errorToast();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if (!STATE_CHANGED.equals(action)) {
				playlist = managerPlaylist();
				recyclerView.setAdapter(new PlaylistAdapter(BasicPlaylistScreen.this, BasicPlaylistScreen.this,
						BasicPlaylistScreen.this, playlist, R.layout.audio_list_row_audio429007));
			} else if (recyclerView.getAdapter() != null) {
				// The current row's mark follows the playback state.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	};

	private final ServiceConnection playbackConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
		}

		public final void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(titleRes);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		if (savedInstanceState != null) {
			// A fetch that was running is started again when dialog 3 comes back.
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			final String[] info = savedInstanceState.getStringArray("TrackInfo");
			trackInfoTitle = info[0];
			trackInfoArtist = info[1];
			trackInfoAlbum = info[2];
			trackInfoYear = info[3];
			trackInfoShoutcast = info[4];
			trackInfoDescription = info[5];
		}
		final IntentFilter filter = new IntentFilter(STATE_CHANGED);
		for (String answer : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
			filter.addAction(managerPrefix + "broadcast." + answer);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// A saved list a day old or older is built again.
		startService(managerIntent("LOAD"));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return new ParentChecker().isReachable(this, "material");
	}

	@Override
	protected void onStart() {
		super.onStart();
		serviceBound = bindService(new Intent("com.DJ.Slo.Gelanggang.audio.action.START", null, this,
				AudioService.class).putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0),
				playbackConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlist != null) {
			setManagerPlaylist(playlist);
			startService(managerIntent("SAVE"));
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			audioService = null;
		}
	}

	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putStringArray("TrackInfo", new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum,
				trackInfoYear, trackInfoShoutcast, trackInfoDescription});
	}

	/** An intent to the manager, for the screen's playlist file. */
	private Intent managerIntent(String action) {
		return new Intent(managerPrefix + "action." + action, null, this, manager)
				.putExtra(EXTRA + "FILENAME", getClass().getSimpleName() + "_playlist.json");
	}

	/** Has the manager build the list from the screen's four arrays, and save it. */
	private void expandPlaylist() {
		final String screen = getClass().getSimpleName();
		final Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(this);
		template.name = screen + "/playlist_856943_672437_" + screen.substring("Audio".length());
		template.id = getClass().getName();
		template.loadType = Playlist.LoadType.AUTOMATIC;
		setManagerPlaylist(template.build());
		startService(managerIntent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", trackArrays[0])
				.putExtra(EXTRA + "TITLES_RES_ID", trackArrays[1])
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2])
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3])
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	@Override
	public void onItemClick(int index) {
		final AudioItem track = playlist != null ? playlist.getItem(index) : null;
		if (track != null && audioService != null) {
			playlist.setCurrentIndex(index);
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResuming(false);
			startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
					.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX", index));
		}
	}

	/** Group 6 is "Track info"; the item id carries the row. */
	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		final AudioItem track = playlist != null ? playlist.getItem(position) : null;
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AudioItem track = playlist != null ? playlist.getItem(item.getItemId()) : null;
		if (item.getGroupId() == 6 && track != null) {
			pendingTrack = track;
			showDialog(3);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public final void onDismiss(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		} else if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch, so recreation does not start it again.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						clearTrackInfo();
						closeTrackInfoPanel();
						removeDialog(3);
					}
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/** Dialog 2 shows the fields, each section hidden when empty; dialog 3 starts the fetch. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(!TextUtils.isEmpty(trackInfoTitle)
					? trackInfoTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
					trackInfoDescription);
			trackInfoView.scrollTo(0, trackInfoScrollY);
		} else if (id == 3) {
			fetchTrackInfo(pendingTrack);
		}
	}

	private void showSection(int heading, int line, int text, String value) {
		final int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
		trackInfoView.findViewById(heading).setVisibility(visibility);
		trackInfoView.findViewById(line).setVisibility(visibility);
		final TextView textView = (TextView) trackInfoView.findViewById(text);
		textView.setText(value);
		textView.setVisibility(visibility);
	}

	/** A stream's status page, or a file's tags; the screen's helpers take the result. */
	private void fetchTrackInfo(AudioItem track) {
		if (track == null) {
			handler.post(errorToast());
		} else if (track.source.isStream()) {
			if (track.uri != null && !track.uri.equals(lastFailedStream())) {
				final MetadataFetchTask task = new MetadataFetchTask(streamListener(track));
				metadataTask = task;
				task.execute(track.uri);
			} else {
				showTrackInfo(track, TrackMetadata.empty());
			}
		} else if (track.isAsset()) {
			final AssetInfoTask task = new AssetInfoTask(tagListener(track));
			metadataTask = task;
			try {
				final String folder = playlist.folder;
				task.execute(getAssets().openFd(TextUtils.isEmpty(folder) ? track.uri : folder + "/" + track.uri));
			} catch (IOException e) {
				handler.post(fallback(track));
			}
		} else {
			final StreamMetadataTask task = new StreamMetadataTask(tagListener(track));
			metadataTask = task;
			task.execute(track.uri);
		}
	}

	/** Shows a stream's status: its song title after the track's, and its listener figures. */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		clearTrackInfo();
		closeTrackInfoPanel();
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(3);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				if (metadata != null && metadata != TrackMetadata.empty()) {
					final String nl = System.getProperty("line.separator");
					if (metadata.getSongTitle().length() > 0) {
						trackInfoTitle += nl + nl + metadata.getSongTitle();
					}
					trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) + nl
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners,
									metadata.uniqueListeners) + nl
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				refreshTrackInfo();
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/** Forgets the finished fetch. */
	void clearTrackInfo() {
		metadataTask = null;
	}

	/** Shows dialog 2 from its top. */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	/** Forgets the track whose info was asked for. */
	void closeTrackInfoPanel() {
		pendingTrack = null;
	}
}
