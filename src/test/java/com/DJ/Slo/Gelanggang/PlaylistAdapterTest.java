/*
 * Binds PlaylistAdapter to a RecyclerView in a bare host activity, then checks the rows and the
 * callbacks. The playlist is built from the Audio429008 arrays, with track 1 current and playing.
 * Each row must show its title and description, and only the current row may have a bold title and
 * a visible status view. A tap must reach the host's ItemClickListener, and a long press must
 * reach its ContextMenuListener, both with the row's position.
 */
package com.DJ.Slo.Gelanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	/** Holds the list as a screen does and records what the adapter hands on. */
	public static class Host extends AppCompatActivity
			implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
		RecyclerView list;
		/**
		 * Starts at -1, so the later value of 2 can only come from the click on the third row.
		 */
		int clicked = -1;
		MenuItem chosen;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			list = new RecyclerView(this);
			list.setLayoutManager(new LinearLayoutManager(this));
			setContentView(list);
		}

		@Override
		public void onItemClick(int position) {
			clicked = position;
		}

		@Override
		public void populateContextMenu(ContextMenu menu, int position) {
			// Group 4 and the row position as item id let the test see both carried back through
			// the chosen item.
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			chosen = item;
			return true;
		}
	}

	@Test
	public void showsTheRowsMarksTheCurrentTrackAndHandsTapsAndLongPressesOn() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host);
		expander.name = "Audio429008/playlist_856943_672437_429008";
		Playlist playlist = expander.addTracks(host, R.array.Audio429008_track_files,
				R.array.Audio429008_track_titles, R.array.Audio429008_track_descriptions,
				R.array.Audio429008_track_types).build();
		playlist.setCurrentIndex(1);
		playlist.playbackState = AudioService.PlaybackState.Playing;
		host.list.setAdapter(new PlaylistAdapter(host, host, host, playlist,
				R.layout.audio_list_row_audio429007));
		// Idling the main looper lets the RecyclerView lay out and bind its children before
		// getChildCount and getChildAt are read.
		shadowOf(Looper.getMainLooper()).idle();

		String[] titles = host.getResources().getStringArray(R.array.Audio429008_track_titles);
		String[] descriptions = host.getResources().getStringArray(R.array.Audio429008_track_descriptions);
		assertEquals(titles.length, host.list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			View row = host.list.getChildAt(i);
			TextView title = (TextView) row.findViewById(R.id.title);
			assertEquals(titles[i], title.getText().toString());
			assertEquals(descriptions[i], ((TextView) row.findViewById(R.id.description)).getText().toString());
			boolean current = i == 1;
			// A row with no typeface counts as not bold, so rows that are not current pass whether
			// the adapter clears the typeface or sets a plain one.
			assertEquals(current, title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD);
			assertEquals(current ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.status).getVisibility());
		}

		host.list.getChildAt(2).performClick();
		assertEquals(2, host.clicked);

		assertTrue(host.list.getChildAt(2).performLongClick());
		// The context menu shows as an alert dialog; item 0 is the single Share entry added by
		// populateContextMenu.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(4, host.chosen.getGroupId());
		assertEquals(2, host.chosen.getItemId());
	}
}
