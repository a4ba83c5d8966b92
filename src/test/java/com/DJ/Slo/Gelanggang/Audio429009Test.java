package com.DJ.Slo.Gelanggang;

/** The screen Audio429009, whose jobs PlaylistScreenTest runs from the launcher as a user would. */
public class Audio429009Test extends PlaylistScreenTest {
	public Audio429009Test() {
		super("429009", SIX_TRACKS, true);
	}

	@Override
	AudioItem pendingTrackInfo() {
		return ((Audio429009) screen).pendingTrackInfoItem;
	}
}
