package com.DJ.Slo.Gelanggang;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs the app in a screen's test as Android would: starts the launcher from the manifest's
 * MAIN/LAUNCHER intent, opens a screen by tapping its row, binds and runs the services the app
 * binds and starts, hears local broadcasts, and serves files from 127.0.0.1. Close it after the test.
 */
final class AppRunner implements AutoCloseable {
	final Application app = RuntimeEnvironment.getApplication();
	/** The local broadcasts heard (of the actions passed to listen) and not yet awaited. */
	final List<Intent> heard = new CopyOnWriteArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<String, Object[]> served = new ConcurrentHashMap<>();
	private final CountDownLatch stall = new CountDownLatch(1);
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};
	private HttpServer server;
	private ActivityController<? extends Activity> launcher;
	/** Every activity opened here, ended on close (their receivers outlive the test otherwise). */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	private int startId;

	/** The screens bind the playback and cache services with these intents. */
	AppRunner() {
		bindable(AudioService.class, "com.DJ.Slo.Gelanggang.audio.action.START", "com.DJ.Slo.Gelanggang.audio.action.PLAY");
		bindable(AudioCacheService.class, "com.DJ.Slo.Gelanggang.AudioCache.action.START");
	}

	private void bindable(Class<? extends Service> type, String... actions) {
		ServiceController<? extends Service> c = Robolectric.buildService(type).create();
		services.put(type.getName(), c);
		ComponentName name = new ComponentName(app, type);
		for (String action : actions) {
			Intent intent = new Intent(action).setComponent(name);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, c.get().onBind(intent));
		}
	}

	@SuppressWarnings("unchecked")
	<S extends Service> S service(Class<S> type) {
		return (S) services.get(type.getName()).get();
	}

	/** Starts the app as the home screen does; returns the launcher. */
	Activity startApp() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launcher = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		opened.add(launcher);
		return launcher.get();
	}

	/** Taps the launcher's row with this title and starts the screen it opens. */
	ActivityController<? extends Activity> open(String title) throws Exception {
		ListView list = (ListView) launcher.get().findViewById(R.id.screen_list);
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
		}
		Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
		launcher.pause().stop();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		opened.add(screen);
		idle();
		return screen;
	}

	/** The titles of the screen's list rows. */
	static List<String> rows(Activity screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	static View row(Activity screen, int i) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(i);
	}

	/** Long-presses row i and returns the titles of its context menu (left open). */
	List<String> menuOf(Activity screen, int i) {
		row(screen, i).performLongClick();
		List<String> items = new ArrayList<>();
		ListAdapter menu = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		for (int k = 0; k < menu.getCount(); k++) items.add(String.valueOf(menu.getItem(k)));
		return items;
	}

	/** Chooses an item of row i's context menu. */
	void choose(Activity screen, int i, String item) {
		int index = menuOf(screen, i).indexOf(item);
		if (index < 0) throw new AssertionError(item + " is not offered");
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(index);
		menu.dismiss();
		idle();
	}

	/** Selects an item (or sub-item) of the screen's options menu. */
	static void select(Activity screen, int id) {
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		idle();
	}

	/** Runs the main looper through one frame (15 ms), so changed views are laid out. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
	}

	/** Runs the services the app started, in order, each instance kept as the system keeps it. */
	@SuppressWarnings("unchecked")
	void runServices() throws Exception {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			String name = i.getComponent().getClassName();
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				c = Robolectric.buildService((Class<Service>) Class.forName(name), i).create();
				services.put(name, c);
			}
			c.withIntent(i).startCommand(0, ++startId);
		}
	}

	/** Lets the app work (main looper, services, background threads) until done holds; 10 s at most. */
	void settle(BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
			idle();
			runServices();
			idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
		}
	}

	/** Hears the local broadcasts of these actions from now on. */
	void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/** Waits for the next broadcast of this action and takes it from heard. */
	Intent await(String action) throws Exception {
		Intent[] found = new Intent[1];
		settle(() -> {
			for (Intent i : heard) {
				if (i.getAction().equals(action) && heard.remove(i)) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Serves body at path from 127.0.0.1 with this status and content type; with stall, its second
	 * half only after release(). Returns its URL.
	 */
	String serve(String path, int status, String type, byte[] body, boolean stall) throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				Object[] answer = served.get(exchange.getRequestURI().getPath());
				if (answer == null) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] b = (byte[]) answer[2];
				boolean stalls = (Boolean) answer[3];
				exchange.getResponseHeaders().add("Content-Type", (String) answer[1]);
				exchange.sendResponseHeaders((Integer) answer[0], b.length);
				try (OutputStream out = exchange.getResponseBody()) {
					int half = stalls ? b.length / 2 : b.length;
					out.write(b, 0, half);
					out.flush();
					if (stalls) this.stall.await(10, TimeUnit.SECONDS);
					out.write(b, half, b.length - half);
				} catch (InterruptedException e) {
					throw new java.io.IOException(e);
				}
			});
			server.start();
		}
		served.put(path, new Object[] {status, type, body, stall});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Lets the player play these sources for millis ms; "asset" stands for every bundled file. */
	static void playable(int millis, String... sources) {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		for (String source : sources) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(millis, 0));
		}
	}

	/**
	 * Android's own managed dialogs (Robolectric's stand-in prepares a dialog only when it makes it,
	 * and keeps it out of the saved state). Tests of screens with managed dialogs name it in
	 * {@code @Config(shadows = AppRunner.ManagedDialogs.class)}.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject private Activity activity;

		@ForType(Activity.class)
		interface Real {
			@Direct boolean showDialog(int id, Bundle args);

			@Direct void dismissDialog(int id);

			@Direct void removeDialog(int id);
		}

		@Override
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Real.class, activity).showDialog(id, args);
		}

		@Override
		@Implementation
		protected void showDialog(int id) {
			showDialog(id, null);
		}

		@Override
		@Implementation
		protected void dismissDialog(int id) {
			reflector(Real.class, activity).dismissDialog(id);
		}

		@Override
		@Implementation
		protected void removeDialog(int id) {
			reflector(Real.class, activity).removeDialog(id);
		}
	}

	void release() {
		stall.countDown();
	}

	@Override
	public void close() {
		release();
		for (ActivityController<? extends Activity> c : opened) c.close();
		if (server != null) server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<? extends Service> c : services.values()) c.destroy();
		AudioService.playlists.clear();
		AudioCacheService.registerMap("audio_cache.dat", null);
	}
}
