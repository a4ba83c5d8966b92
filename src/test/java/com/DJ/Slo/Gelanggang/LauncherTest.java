/*
 * Checks that the package's launch intent names the first class in activity_000_classes, then
 * builds that activity with its launch intent and walks screen_list. Each row must show the title
 * at its index in launcher_screen_titles, and clicking it must start the class at the same index
 * of launcher_screen_classes.
 */
package com.DJ.Slo.Gelanggang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/** Android starts the manifest's MAIN/LAUNCHER entry; it lists the screens and opens each. */
	@Test
	public void startsOnTheLauncherWhichListsAndOpensTheScreens() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Resources res = context.getResources();
		String launcherClass = launch.getComponent().getClassName();
		// The launcher has to be the first entry of this array; the same class name is then loaded
		// by reflection to build the activity.
		assertEquals(res.getStringArray(R.array.activity_000_classes)[0], launcherClass);

		Activity launcher = Robolectric.buildActivity(
				Class.forName(launcherClass).asSubclass(Activity.class), launch).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screen_list);
		String[] classes = res.getStringArray(R.array.launcher_screen_classes);
		String[] titles = res.getStringArray(R.array.launcher_screen_titles);
		// The two arrays are paired by index in the loop, so their lengths must match before the
		// list is checked against them.
		assertEquals(classes.length, titles.length);
		assertEquals(titles.length, list.getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], list.getItemAtPosition(i));
			list.performItemClick(null, i, i);
			assertEquals(classes[i],
					shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
