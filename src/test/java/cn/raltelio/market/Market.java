package cn.raltelio.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.raltelio.market.ui.activity.HomeActivity;
import cn.raltelio.market.ui.activity.SplashActivity;
import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.download.task.TaskScheduler;
import cn.raltelio.market.util.imagecache.ImageLoader;
import cn.raltelio.market.util.ui.widget.DynamicImageView;
import market.MarketServer;

/** Test helper: the stand-in server behind the JVM's HTTP proxy, and waiting on the app's threads. */
public final class Market {
	private Market() {
	}

	/** Starts a fresh stand-in server and points the JVM's HTTP proxy at it. */
	public static MarketServer startServer() {
		MarketServer server = MarketServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	/** Sets how many rows a page of the stand-in server's lists holds. */
	public static void pageSize(MarketServer server, int rows) {
		// The server answers from this data object and reads PageSize (default 20) on each list
		// request other than comments; with rows 2, Page 2 returns the third and fourth rows.
		Object api = field(server, MarketServer.class, "api", false);
		try {
			((JSONObject) field(api, api.getClass(), "data", false)).put("PageSize", rows);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A new process: drops the image loader and file downloader, which keep the application of the test that made them.
	 * The old loader stops listening first: a download result still queued for it would read the emptied instance.
	 */
	public static void newProcess() {
		ImageLoader loader = (ImageLoader) drop(ImageLoader.class);
		if (loader != null) {
			((BroadcastReceiverHelper) field(loader, ImageLoader.class, "receiver", false)).setListener(null);
		}
		drop(TaskScheduler.class);
	}

	/** Empties the static instance of one of the app's singletons, as a new process has none; returns the one it held. */
	public static Object drop(Class<?> singleton) {
		return field(null, singleton, "instance", true);
	}

	/** Reads a private field (of target, or static when target is null); clear also sets it to null. */
	public static Object field(Object target, Class<?> type, String name, boolean clear) {
		try {
			// getDeclaredField sees only fields declared on type itself, not inherited ones, which
			// is why callers pass the declaring class, such as ImageLoader.class.
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			// Read before clearing, so the old value is what comes back; for a static field the
			// target argument is ignored.
			Object value = f.get(target);
			if (clear) {
				f.set(target, null);
			}
			return value;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the launcher's Splash in a new process and, once it hands over and finishes, Home. */
	public static HomeActivity home() {
		newProcess();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		// A one-slot array lets the lambda keep the intent it found, since a lambda cannot assign
		// a local.
		Intent[] next = new Intent[1];
		// The looper is pumped until a started activity is recorded, since the hand-over may come
		// from queued work.
		waitFor("Splash to start Home", () -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
		assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
		splash.pause().stop().destroy();
		// Built from the recorded intent, so any extras Splash put on it reach Home.
		return Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
	}

	/** Whether the DynamicImageView of that id under view shows its picture (still held by the memory cache). */
	public static boolean picture(View view, int id) {
		return ((DynamicImageView) view.findViewById(id)).getSrcBitmap() != null;
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// idle runs the tasks posted to the main looper, so results handed back from
			// background threads arrive before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked after the condition, so a condition that holds on the last pass still
			// succeeds.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
