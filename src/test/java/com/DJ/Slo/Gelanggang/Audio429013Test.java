/*
 * Ties the shared PlaylistScreenTest checks to Audio429013 with six tracks. It then checks that a
 * stream whose status page answers 500 shows only its title, and that a later ask, once the page
 * answers 200, shows the song and the listener counts.
 */
package com.DJ.Slo.Gelanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The screen Audio429013, whose jobs PlaylistScreenTest runs from the launcher as a user would. */
public class Audio429013Test extends PlaylistScreenTest {
	public Audio429013Test() {
		super("429013", SIX_TRACKS, true);
	}

	@Override
	AudioItem pendingTrackInfo() {
		return ((Audio429013) screen).trackInfoItem;
	}

	@Test
	public void aServerErrorOnAStreamsStatusPageDoesNotStopALaterAsk() throws Exception {
		// serve returns the page's full link; swapping its path puts item 2's stream on the same
		// host as that status page.
		String status = run.serve("/7.html", 500, "text/html", new byte[0], false);
		item(2).uri = status.replace("/7.html", "/;stream");
		trackInfo(2);
		assertEquals("Live radio", shownText(R.id.title_text));
		assertNull(shownText(R.id.shoutcast_text));
		closeDialog();
		run.serve("/7.html", 200, "text/html", "<body>5,1,12,100,4,128,Band - Song</body>".getBytes(), false);
		trackInfo(2);
		assertEquals("Live radio\n\nBand - Song", shownText(R.id.title_text));
		assertTrue(shownText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 5 (4 unique)"));
	}
}
