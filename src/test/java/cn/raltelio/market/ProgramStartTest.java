/*
 * Runs the program's start under Robolectric with native graphics. It finds the one launcher
 * activity through the package manager instead of naming Splash, waits for it to start Home, and
 * builds Home from that intent. It then starts by hand the services the app asked for, which
 * Robolectric only records. Finally it waits for at least five rows rendered by Home's list
 * adapter, prints what Home shows, and saves a PNG once the first banner's picture is in.
 */
package cn.raltelio.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.raltelio.market.ui.activity.HomeActivity;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;
import market.MarketServer;

/**
 * The program's start (README): the stand-in server, then the launcher activity of the manifest, Splash handing
 * over to Home, the services the app starts; prints what Home shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStartTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own server and proxy port.
	 */
	private final MarketServer server = Market.startServer();

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void splashHandsOverToHomeListingTheServersApps() throws Exception {
		Market.newProcess();
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		// Exactly one launcher is expected; a manifest declaring two would fail here.
		assertEquals(1, launchers.size());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class), main).setup().get();

		Intent[] next = new Intent[1];
		Market.waitFor("Splash to start Home", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(splash.isFinishing());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
		// Started after Home is built, so services requested by Splash and by Home are both in the
		// queue.
		startServices(app);

		ViewGroup pages = (ViewGroup) home.findViewById(R.id.vp);
		ListView list = ((PullToRefreshListView) pages.getChildAt(0).findViewById(R.id.p2rlv)).getRefreshableView();
		List<String> titles = new ArrayList<String>();
		// appTitles refills titles on every pass, so the list printed below comes from the pass
		// that met the count.
		Market.waitFor("Home's list", () -> appTitles(list, titles) >= 5);
		RadioGroup tabs = (RadioGroup) home.findViewById(R.id.rg);
		StringBuilder shown = new StringBuilder("Home — " + ((TextView) home.findViewById(R.id.tv_class)).getText() + "\ntabs:");
		for (int i = 0; i < tabs.getChildCount(); i++) {
			shown.append(' ').append(((TextView) tabs.getChildAt(i)).getText());
		}
		shown.append("\napps: ").append(String.join(", ", titles));
		System.out.println(shown);
		assertTrue(titles.contains("剑影江湖"));
		ViewGroup banners = (ViewGroup) home.findViewById(R.id.vp2);
		// Without waiting for the banner's bitmap, the screenshot would show an empty banner.
		Market.waitFor("the first banner's picture", () -> Market.picture(banners.getChildAt(0), R.id.div_image));
		screenshot(home, new File("target/home.png"));
	}

	/** The titles Home's list rows show, rendered by the list's own adapter. */
	private static int appTitles(ListView list, List<String> titles) {
		titles.clear();
		// ListView wraps its adapter in HeaderViewListAdapter only while it has header or footer
		// views; unwrapping counts the app rows and not the header.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_title)).getText().toString());
		}
		return titles.size();
	}

	/** Starts each service the app asked for, as Android would. */
	private static void startServices(Application app) throws Exception {
		Intent service;
		// getNextStartedService removes each intent it returns, so the loop ends once the queue is
		// empty, and services that a service created here starts are picked up too.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
			// Each service is created and then given one start command, with flags 0 and start id
			// 1.
			Robolectric.buildService(type, service).create().startCommand(0, 1);
		}
	}

	private static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view's size comes from the layout done by setup(); a zero width or height
		// would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
