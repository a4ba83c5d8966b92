package com.DJ.Slo.Gelanggang;

/** The screen Audio429011, whose jobs PlaylistScreenTest runs from the launcher as a user would. */
public class Audio429011Test extends PlaylistScreenTest {
	public Audio429011Test() {
		super("429011", SIX_TRACKS, true);
	}

	@Override
	AudioItem pendingTrackInfo() {
		return ((Audio429011) screen).pendingTrackItem;
	}
}
