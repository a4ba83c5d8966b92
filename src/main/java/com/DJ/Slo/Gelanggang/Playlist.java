package com.DJ.Slo.Gelanggang;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with a cursor: the current track, and the next or previous one in the
 * list's playback order and repeat mode. PlaylistExpander builds it from the screen's four string
 * arrays; PlaylistLoader keeps it as JSON in app storage.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

	/** Why the cursor moves. A manual step moves on in every repeat mode. */
	public enum AdvanceReason { MANUAL }

	public enum LoadType { AUTOMATIC }

	/** The words of the Audio&lt;N&gt;_track_types arrays (see the README). */
	static final String TYPE_ASSET = "asset", TYPE_REMOTE = "remote", TYPE_STREAM = "stream",
			TYPE_PLAYLIST = "playlist";

	/** The owning screen's class name. */
	public String id;
	/** The playlist key, e.g. "Audio429007/playlist_856943_672437_429007". */
	public String name;
	/** Asset folder that bundled tracks' uris are relative to; the built list takes its name. */
	public String folder;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** When the tracks were expanded (ms). The playlist file keeps it; its age is measured from it. */
	public long created;
	/** Descriptive fields a manager copies from the template into its expander (not stored in the file). */
	public String description, author, image, location, category, version, album, artist, comment, format,
			defaultTrackFolder, defaultTrackType, defaultTitle, defaultDescription,
			filesPath, titlesPath, descriptionsPath, typesPath;
	public int flags, trackCount;

	final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** Play order under SHUFFLE: order[k] is the index of the k-th track; null until shuffled. */
	private int[] order;

	/**
	 * The application context. The managers' expander gets none, yet it reads bundled .m3u entries;
	 * the screen built the template with a Context before any expansion.
	 */
	private static Context appContext;

	static void keepContext(Context ctx) {
		appContext = ctx.getApplicationContext();
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < tracks.size();
	}

	/** Null when i is out of range. */
	public AudioItem getItem(int i) {
		return isValidIndex(i) ? tracks.get(i) : null;
	}

	/** The cache key of track i: its uri. */
	public String getItemUri(int i) {
		return isValidIndex(i) ? tracks.get(i).uri : null;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		currentIndex = isValidIndex(i) ? i : -1;
	}

	public boolean isCurrentIndex(int i) {
		return i != -1 && i == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (TextUtils.equals(tracks.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Moves to the next track in play order; at the end OFF stays, the repeat modes start over. */
	public void next(AdvanceReason reason) {
		step(1);
	}

	/** Moves to the previous track in play order; at the start OFF stays, the repeat modes wrap. */
	public void previous() {
		step(-1);
	}

	private void step(int by) {
		final int n = tracks.size();
		if (n == 0) {
			return;
		}
		if (playbackOrder == PlaybackOrder.SHUFFLE && (order == null || order.length != n)) {
			shuffle();
		}
		int k = 0;
		if (currentIndex != -1) {
			k = positionOf(currentIndex) + by;
			if (k < 0 || k >= n) {
				if (repeatMode == RepeatMode.OFF) {
					return;
				}
				k = (k + n) % n;
			}
		}
		currentIndex = playbackOrder == PlaybackOrder.SHUFFLE ? order[k] : k;
	}

	private int positionOf(int index) {
		if (playbackOrder == PlaybackOrder.SHUFFLE) {
			for (int k = 0; k < order.length; k++) {
				if (order[k] == index) {
					return k;
				}
			}
		}
		return index;
	}

	/** A new random play order that starts with the current track. */
	public void shuffle() {
		final List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < tracks.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes);
		if (currentIndex != -1) {
			indexes.remove(Integer.valueOf(currentIndex));
			indexes.add(0, currentIndex);
		}
		order = new int[indexes.size()];
		for (int k = 0; k < order.length; k++) {
			order[k] = indexes.get(k);
		}
	}

	/** The same playlist: the same id. */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same object. */
	public boolean isSameAs(Object other) {
		return this == other;
	}

	/** The same tracks in the same play order, so there is no need to shuffle again. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size() || !Arrays.equals(order, other.order)) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!TextUtils.equals(getItemUri(i), other.getItemUri(i))) {
				return false;
			}
		}
		return true;
	}

	/** Called before a screen compares its list with the service's; there is nothing to prepare. */
	public static void checkConsistency() {
	}

	/** True when an entry of the arrays is itself a playlist, so the manager must expand the list. */
	public static boolean isExpandable(Context ctx, int typesArrayRes, int filesArrayRes) {
		final Resources res = ctx.getResources();
		final String[] types = res.getStringArray(typesArrayRes);
		final int count = Math.min(types.length, res.getStringArray(filesArrayRes).length);
		for (int i = 0; i < count; i++) {
			if (TYPE_PLAYLIST.equals(types[i].trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist: a screen fills it from its four arrays (addTracks), a manager expands the
	 * arrays (expand) on its worker thread, where an entry of type "playlist" (an .m3u file, bundled
	 * or remote) becomes the tracks it lists. build() gives the list, or null when the expansion failed
	 * or was cancelled.
	 */
	public static class PlaylistExpander extends Playlist {

		public LoadType loadType;
		private volatile boolean started, running, failed, cancelled;

		public PlaylistExpander(Context ctx) {
			keepContext(ctx);
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(Context ctx, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			final Resources res = ctx.getResources();
			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = running = true;
			try {
				if (titles.length != files.length || descriptions.length != files.length
						|| types.length != files.length) {
					throw new IOException("The four track arrays differ in length");
				}
				for (int i = 0; i < files.length && !cancelled; i++) {
					final String type = types[i].trim();
					if (TYPE_PLAYLIST.equals(type)) {
						addListed(files[i], descriptions[i]);
					} else {
						tracks.add(new AudioItem(files[i], titles[i], descriptions[i], sourceOf(type)));
					}
				}
				created = System.currentTimeMillis();
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		private static AudioItem.SourceType sourceOf(String type) throws IOException {
			if (TYPE_ASSET.equals(type)) {
				return AudioItem.SourceType.ASSET;
			} else if (TYPE_REMOTE.equals(type)) {
				return AudioItem.SourceType.REMOTE;
			} else if (TYPE_STREAM.equals(type)) {
				return AudioItem.SourceType.STREAM;
			}
			throw new IOException("Unknown track type: " + type);
		}

		private static boolean isWebLink(String uri) {
			return uri.startsWith("http://") || uri.startsWith("https://");
		}

		private String assetFolder() {
			return folder != null ? folder : name;
		}

		/**
		 * Adds the tracks an .m3u file lists. "#EXTINF:seconds,title" names the next entry; a length
		 * of -1 marks a live stream. Relative entries are resolved against the file: in a bundled
		 * file they are bundled tracks, in a remote one remote files.
		 */
		private void addListed(String file, String description) throws IOException {
			final boolean remote = isWebLink(file);
			final InputStream in;
			if (remote) {
				final HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				in = connection.getInputStream();
			} else if (appContext != null) {
				final String dir = assetFolder();
				in = appContext.getAssets().open(TextUtils.isEmpty(dir) ? file : dir + "/" + file);
			} else {
				throw new IOException("No context to read " + file);
			}
			try {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String title = null;
				boolean live = false;
				String line;
				while (!cancelled && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						final int comma = line.indexOf(',');
						live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						final AudioItem.SourceType source = !remote && !isWebLink(line) ? AudioItem.SourceType.ASSET
								: live ? AudioItem.SourceType.STREAM : AudioItem.SourceType.REMOTE;
						final String uri = remote ? new URL(new URL(file), line).toString()
								: isWebLink(line) ? line : file.substring(0, file.lastIndexOf('/') + 1) + line;
						tracks.add(new AudioItem(uri, title != null ? title : line.substring(line.lastIndexOf('/') + 1),
								description, source));
						title = null;
						live = false;
					}
				}
			} finally {
				in.close();
			}
		}

		/** The built list, or null when the expansion failed or was cancelled. */
		public Playlist build() {
			if (failed || cancelled) {
				return null;
			}
			final Playlist p = new Playlist();
			p.id = id;
			p.name = name;
			p.folder = assetFolder();
			p.playbackOrder = playbackOrder;
			p.repeatMode = repeatMode;
			p.created = created;
			p.description = description;
			p.author = author;
			p.image = image;
			p.location = location;
			p.category = category;
			p.version = version;
			p.album = album;
			p.artist = artist;
			p.comment = comment;
			p.format = format;
			p.defaultTrackFolder = defaultTrackFolder;
			p.defaultTrackType = defaultTrackType;
			p.defaultTitle = defaultTitle;
			p.defaultDescription = defaultDescription;
			p.filesPath = filesPath;
			p.titlesPath = titlesPath;
			p.descriptionsPath = descriptionsPath;
			p.typesPath = typesPath;
			p.flags = flags;
			p.trackCount = trackCount;
			p.tracks.addAll(tracks);
			return p;
		}

		public boolean isRunning() {
			return running;
		}

		/** Made but not yet expanding. */
		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Reads and writes a playlist file (JSON, in app storage): load then getPlaylist, or save. The
	 * file keeps the time the tracks were expanded, so a re-save does not make an old list fresh.
	 * A manager sets state to CANCELLED from the main thread while load runs.
	 */
	public static class PlaylistLoader {

		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		/** When the stored list's tracks were expanded (ms). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file; an unreadable file fails. */
		public void load(Context ctx, String file) throws IOException {
			keepContext(ctx);
			state = LoadState.RUNNING;
			final ByteArrayOutputStream text = new ByteArrayOutputStream();
			try {
				final InputStream in = ctx.openFileInput(file);
				try {
					final byte[] buffer = new byte[8192];
					for (int n; state != LoadState.CANCELLED && (n = in.read(buffer)) != -1; ) {
						text.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
			if (state == LoadState.CANCELLED) {
				return;
			}
			try {
				playlist = fromJson(new JSONObject(text.toString("UTF-8")));
				timestamp = playlist.created;
				state = LoadState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
			}
		}

		public void save(Context ctx, String file) throws IOException {
			state = LoadState.RUNNING;
			final byte[] text;
			try {
				text = toJson(playlist).toString().getBytes("UTF-8");
			} catch (JSONException e) {
				throw new IOException(e.toString());
			}
			final OutputStream out = ctx.openFileOutput(file, Context.MODE_PRIVATE);
			try {
				out.write(text);
			} finally {
				out.close();
			}
			timestamp = playlist.created;
			state = LoadState.DONE;
		}

		/** The list that load read (or that is to be saved); null before a successful load. */
		public Playlist getPlaylist(Context ctx) {
			return playlist;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/** Reading failed: the file could not be read or holds no playlist. */
		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			final JSONArray tracks = new JSONArray();
			for (AudioItem item : p.tracks) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("source", item.source.name())
						.put("artist", item.artist).put("album", item.album).put("year", item.year));
			}
			return new JSONObject().put("id", p.id).put("name", p.name).put("folder", p.folder)
					.put("timestamp", p.created).put("playbackOrder", p.playbackOrder.name())
					.put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex)
					.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			final Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.name = json.optString("name", null);
			p.folder = json.optString("folder", null);
			p.created = json.getLong("timestamp");
			p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			final JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				final JSONObject t = tracks.getJSONObject(i);
				final AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
						t.optString("description", null), AudioItem.SourceType.valueOf(t.getString("source")));
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				p.tracks.add(item);
			}
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			return p;
		}
	}
}
