package com.DJ.Slo.Gelanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The screen Audio429014, whose jobs PlaylistScreenTest runs from the launcher as a user would. */
public class Audio429014Test extends PlaylistScreenTest {
	public Audio429014Test() {
		super("429014", THREE_TRACKS, false);
	}

	@Override
	AudioItem pendingTrackInfo() {
		return ((Audio429014) screen).pendingTrackItem;
	}

	@Test
	public void handsItsListToThePlayerAndNeverAsksAPlaylistManager() throws Exception {
		// Built from its arrays: nothing asks its playlist manager, not even on leaving.
		assertEquals(screen.getClass().getName(), player.getPlaylist().id);
		controller.pause().stop();
		run.settle(() -> true);
		assertFalse(screen.getFileStreamPath("Audio429014_playlist.json").exists());
	}
}
