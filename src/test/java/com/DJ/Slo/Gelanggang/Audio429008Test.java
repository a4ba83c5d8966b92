/*
 * Ties the shared PlaylistScreenTest checks to Audio429008 with three tracks and reads its pending
 * item. It then adds one check for a bundled track whose file cannot be opened.
 */
package com.DJ.Slo.Gelanggang;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The screen Audio429008, whose jobs PlaylistScreenTest runs from the launcher as a user would. */
public class Audio429008Test extends PlaylistScreenTest {
	public Audio429008Test() {
		super("429008", THREE_TRACKS, false);
	}

	@Override
	AudioItem pendingTrackInfo() {
		return ((Audio429008) screen).pendingItem;
	}

	@Test
	public void aBundledFileThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
		// Artist metadata is registered for the bundled source, so the null artist shown below
		// means no metadata was taken from this track.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		item(0).uri = "missing.wav";
		trackInfo(0);
		assertEquals(Arrays.asList("Placeholder tone", null, item(0).description), Arrays.asList(
				shownText(R.id.title_text), shownText(R.id.artist_text), shownText(R.id.description_text)));
	}
}
