package com.DJ.Slo.Gelanggang;

/** The screen Audio429007, whose jobs PlaylistScreenTest runs from the launcher as a user would. */
public class Audio429007Test extends PlaylistScreenTest {
	public Audio429007Test() {
		super("429007", SIX_TRACKS, true);
	}

	@Override
	AudioItem pendingTrackInfo() {
		return ((Audio429007) screen).pendingTrack;
	}
}
