package com.DJ.Slo.Gelanggang;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the app's screens: sets the subclass's content view, makes the toolbar (R.id.toolbar)
 * the action bar, hands the toolbar's colours to the subclass once its onCreate has run, and
 * navigates Up to the parent named by getParentClassNamesArray(). The analytics hooks are only
 * declared: nothing is sent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether Up can reach the parent of an AndromoActivity: the last of its parent class
	 * names must be an activity of this app. "material" (the toolbar's Up arrow) is the only
	 * navigation style here.
	 */
	public static class ParentChecker {

		public boolean isReachable(Context ctx, String theme) {
			return getParentIntent(ctx) != null;
		}
	}

	/** The intent that opens the direct parent (the lineage's last class), or null when there is none. */
	static Intent getParentIntent(Context ctx) {
		if (!(ctx instanceof AndromoActivity)) {
			return null;
		}
		String[] parents = ((AndromoActivity) ctx).getParentClassNamesArray();
		if (parents == null || parents.length == 0) {
			return null;
		}
		Intent intent = new Intent().setClassName(ctx, parents[parents.length - 1]);
		return ctx.getPackageManager().resolveActivity(intent, 0) != null ? intent : null;
	}

	/** Sets the content view; it must hold the views the subclass looks up. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	/** Runs after the subclass's onCreate, so the views it inflated are there. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int rgb = -1, textRgb = -1;
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			if (background instanceof ColorDrawable) {
				rgb = ((ColorDrawable) background).getColor();
			}
			for (int i = 0; i < toolbar.getChildCount(); i++) {
				View child = toolbar.getChildAt(i);
				if (child instanceof TextView) {
					textRgb = ((TextView) child).getCurrentTextColor();
					break;
				}
			}
		}
		onToolbarSwatchReady(rgb, textRgb);
	}

	/** The toolbar's background and title colours; -1 when there is none. */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** The screens' menus add no common items here; the menu is shown. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent parent = getParentIntent(this);
			if (parent != null) {
				parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(parent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called by an ad network when ads may be loaded late; the stand-in AdHelper has none. */
	public void onDelayedAdLoad() {
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}
}
