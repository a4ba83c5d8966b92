package com.DJ.Slo.Gelanggang;

/**
 * A live stream server's status, as a Shoutcast server reports it on its status page.
 */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	/** Non-zero while the stream is online. */
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The shared "no metadata" instance; the screens compare with it by reference. */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** The title of the song now playing; never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
