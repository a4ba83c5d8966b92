package com.DJ.Slo.Gelanggang;

import android.app.Activity;
import android.widget.ListView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app in its host as Android does (the manifest's MAIN/LAUNCHER entry), prints what the
 * launcher shows, then opens its first screen and prints that screen's title and rows. Run it with
 * {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		try (AppRunner run = new AppRunner()) {
			Activity launcher = run.startApp();
			ListView screens = (ListView) launcher.findViewById(R.id.screen_list);
			System.out.println(launcher.getTitle() + " lists:");
			for (int i = 0; i < screens.getCount(); i++) {
				System.out.println("  " + screens.getItemAtPosition(i));
			}
			Activity screen = run.open(String.valueOf(screens.getItemAtPosition(0))).get();
			run.settle(() -> !AppRunner.rows(screen).isEmpty());
			List<String> rows = AppRunner.rows(screen);
			System.out.println(screen.getTitle() + " shows " + rows.size() + " tracks:");
			for (String row : rows) {
				System.out.println("  " + row);
			}
		}
	}
}
