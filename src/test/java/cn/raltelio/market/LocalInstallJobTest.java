/*
 * Robolectric tests of installing a game package from device storage: browsing in FileExplorer,
 * reading and unpacking zip packages with ApkExtractor, and InstallActivity's progress and
 * hand-off to the package installer. mountStorage mounts the external storage and gives it fixed
 * StatFs numbers before each test. pack writes zips whose entry sizes are known, so expected
 * totals are plain sums of 307200, 10240 and the image length. The helpers render listing rows
 * through FileExplorer's adapter, click rows by shown name, and scan /proc/self/fd for files left
 * open.
 */
package cn.raltelio.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import cn.raltelio.market.data.gift.Bookmark;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.ui.activity.FileExplorer;
import cn.raltelio.market.ui.activity.HomeActivity;
import cn.raltelio.market.ui.activity.InstallActivity;
import cn.raltelio.market.ui.activity.SettingActivity;
import cn.raltelio.market.util.common.ApkExtractor;
import cn.raltelio.market.util.dialog.ApkUtils;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;
import cn.raltelio.market.util.ui.widget.SlidingDoorLayout;
import market.MarketServer;

/** J30: local install of a game package found on the device's storage (Home → FileExplorer → InstallActivity). */
@RunWith(RobolectricTestRunner.class)
public class LocalInstallJobTest {
	/**
	 * Image bytes written for ".png" and ".jpg" entries. Their length enters every expected total.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	/**
	 * Set in mountStorage before each test.
	 */
	private File storage;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(storage, 131072, 32768, 32768); // 512 MB, 128 MB free
	}

	@Test
	public void homeOpensExplorerWhichUnpacksAPackageAndOpensTheInstaller() throws Exception {
		// Entries: a folder (which adds no bytes), a 300 KB obb, a 10 KB apk and an image.
		pack(new File(storage, "games/sword.zip"), "Android/obb/com.sword/", "Android/obb/com.sword/main.obb", "sword.apk", "icon.png");
		// This test alone starts a server, since only it goes through Home, and it stops the
		// server in finally.
		MarketServer server = Market.startServer();
		try {
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			((SlidingDoorLayout) home.findViewById(R.id.sdl)).moveLeft();
			home.findViewById(R.id.btn_localinstall).performClick();
			Intent open = shadowOf(home).getNextStartedActivity();
			assertEquals(FileExplorer.class.getName(), open.getComponent().getClassName());

			FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, open).setup().get();
			// Used equals total minus free: 512 − 128 = 384 MB.
			assertEquals("内存卡:总大小 512.0MB 已用 384.0MB 可用 128.0MB", Market.text(explorer, R.id.SdCardInfo));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// Idling lets the dialog's click take effect before the preference is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(AppPreferences.isNeverOpenJingMo(explorer));
			expectRows(explorer, "games");
			click(explorer, "games");
			expectRows(explorer, "..", "sword.zip");
			click(explorer, "sword.zip");

			Intent install = next(explorer);
			assertEquals(InstallActivity.class.getName(), install.getComponent().getClassName());
			assertEquals(storage.getPath(), install.getStringExtra("ExportPath"));
			// 307200 (obb) + 10240 (apk) + the image, with nothing for the folder entry.
			assertEquals(307200 + 10240 + PNG.length, install.getLongExtra("unZipSize", 0));
			InstallActivity installing = Robolectric.buildActivity(InstallActivity.class, install).setup().get();
			// InstallActivity finishes itself once unpacking is done and the installer has been
			// started.
			Market.waitFor("the package to be unpacked", installing::isFinishing);
			assertEquals(100, ((ProgressBar) installing.findViewById(R.id.Zip_progressBar)).getProgress());
			// 307200 + 10240 = 317440 bytes, which is 310.0 KB. The few image bytes do not change
			// the shown figure.
			assertEquals("310.0KB/310.0KB", Market.text(installing, R.id.ZipProgress));
			// The obb keeps its path inside the zip, resolved under the export path.
			assertEquals(307200, new File(storage, "Android/obb/com.sword/main.obb").length());
			Intent installer = shadowOf(installing).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, installer.getAction());
			assertEquals("application/vnd.android.package-archive", installer.getType());
			File apk = new File(installer.getData().getPath());
			// The apk is unpacked into 7yaz/apps on the storage, not under its zip path.
			assertEquals(new File(storage, "7yaz/apps"), apk.getParentFile());
			assertEquals(10240, apk.length());
		} finally {
			server.stop();
		}
	}

	@Test
	@Config(shadows = RootInstall.class)
	public void aSilentInstallFillsTheBarAndShowsItIsInstalling() throws Exception {
		pack(new File(storage, "s.zip"), "data/x.dat", "game.apk", "icon.png");
		// Turns on the silent-install path, which the RootInstall shadow answers with success.
		AppPreferences.setJingmoInstall(RuntimeEnvironment.getApplication(), true);
		Intent install = new Intent(RuntimeEnvironment.getApplication(), InstallActivity.class).putExtra("ImportFilePath", storage + "/s.zip")
				.putExtra("ExportPath", storage.getPath()).putExtra("unZipSize", 307200L + 10240 + PNG.length);
		InstallActivity installing = Robolectric.buildActivity(InstallActivity.class, install).setup().get();
		Market.waitFor("the silent install", installing::isFinishing);
		assertEquals(100, ((ProgressBar) installing.findViewById(R.id.Zip_progressBar)).getProgress());
		assertEquals(Arrays.asList("正在安装中..", " "), Arrays.asList(Market.text(installing, R.id.ZipStatus), Market.text(installing, R.id.ZipProgress)));
		// With a silent install, no installer activity is started.
		assertNull(shadowOf(installing).getNextStartedActivity());
	}

	@Test
	public void listsFoldersAndPackagesWithAFolderAnApkAndAnImageArchivesFirst() throws Exception {
		// Seven packages that each hold data, an apk and an image, under different extensions and
		// subfolders. .cache is a hidden folder and is not expected in the listing.
		for (String name : new String[] { "a.GPK", "b.xapk", "c.dpk", "d.gazip", "maps/e.zip", "Mods/e.zip", ".cache/f.zip" }) {
			pack(new File(storage, "games/" + name), "data/x.dat", "game.apk", "icon.jpg");
		}
		// Each of these three lacks one of data, apk or image, so none of them is listed.
		pack(new File(storage, "games/noapk.zip"), "data/x.dat", "icon.png");
		pack(new File(storage, "games/nodata.zip"), "game.apk", "icon.png");
		pack(new File(storage, "games/noimage.zip"), "data/x.dat", "game.apk");
		// "empty" holds only a .txt file, and it does not appear in the listing.
		pack(new File(storage, "games/empty/notes.txt"), "data/x.dat", "game.apk", "icon.png");
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class).setup().get();
		expectRows(explorer, "games");
		click(explorer, "games");
		List<String> rows = waitRows(explorer, 7);
		// ".." comes first and the folders come last. The four archives sit between them in no
		// fixed order, so they are sorted before comparing.
		assertEquals(Arrays.asList("..", "maps", "Mods"), Arrays.asList(rows.get(0), rows.get(5), rows.get(6)));
		List<String> archives = new ArrayList<String>(rows.subList(1, 5));
		archives.sort(null);
		assertEquals(Arrays.asList("a.GPK", "b.xapk", "c.dpk", "d.gazip"), archives);
		for (int i = 0; i < rows.size(); i++) {
			// Every row, folder or archive, must get an icon drawable.
			assertNotNull(rows.get(i), ((ImageView) row(explorer, i).findViewById(R.id.icon)).getDrawable());
		}
		// Listing must have closed every zip it opened on the storage.
		assertEquals(new ArrayList<String>(), openFiles());

		pack(new File(storage, "games/g.zip"), "data/x.dat", "game.apk", "icon.png");
		PullToRefreshListView refresh = (PullToRefreshListView) explorer.findViewById(R.id.p2rlv);
		pullDown(refresh);
		// The row click comes while the new listing is being built and must be ignored, so the
		// explorer stays in "games".
		click(explorer, "Mods"); // while the new listing is made: not taken
		assertTrue(waitRows(explorer, 8).contains("g.zip"));
		// A full second lets the header finish sliding back before the second pull.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the header slides back
		pullDown(refresh);
		Market.waitFor("games listed again", () -> !refresh.isRefreshing());
		assertEquals(8, rows(explorer).size());
		// ".." from "games" climbs to the storage root.
		click(explorer, "..");
		expectRows(explorer, "games");
	}

	@Test
	public void severalVolumesOfferAChooserThatDotDotAndBackClimbTo() throws Exception {
		// card is a sibling of the primary storage folder.
		File card = new File(storage.getParentFile(), "card");
		pack(new File(card, "maps/m.zip"), "data/x.dat", "game.apk", "icon.png");
		StorageManager storageManager = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
		// Two extra non-primary mounted volumes are registered. Only card's folder exists on disk,
		// and the chooser below lists 内存卡1 and 内存卡3.
		for (File volume : new File[] { new File(storage.getParentFile(), "usbotg"), card }) {
			shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder(volume.getName(), volume, volume.getName(),
					Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).build());
		}
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's positive button opens SettingActivity.
		assertEquals(SettingActivity.class.getName(), next(explorer).getComponent().getClassName());

		expectRows(explorer, "内存卡1", "内存卡3");
		click(explorer, "内存卡3");
		expectRows(explorer, "..", "maps");
		click(explorer, "maps");
		expectRows(explorer, "..", "m.zip");
		// Back climbs one level, the same as "..".
		pressBack(explorer);
		expectRows(explorer, "..", "maps");
		click(explorer, "..");
		expectRows(explorer, "内存卡1", "内存卡3");
		// At the volume chooser, the first back only toasts and the second finishes.
		pressBack(explorer);
		assertEquals("再按一次返回退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(explorer.isFinishing());
		pressBack(explorer);
		assertTrue(explorer.isFinishing());
	}

	@Test
	public void aPackageIsNotUnpackedWithoutRoomOrAfterCancel() throws Exception {
		pack(new File(storage, "big.zip"), "data/x.dat", "game.apk", "icon.png");
		// 16 free blocks leave too little room for a package of over 300 KB, so the click only
		// toasts.
		ShadowStatFs.registerStats(storage, 131072, 16, 16);
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class).setup().get();
		expectRows(explorer, "big.zip");
		click(explorer, "big.zip");
		Market.waitFor("the no-room toast", () -> "您没有可用的解压空间，请清理空间后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(explorer).getNextStartedActivity());
		// The loading dialog that opened for the click must be closed after the refusal.
		assertFalse("the loading dialog", ShadowDialog.getLatestDialog().isShowing());

		List<Runnable> background = new ArrayList<Runnable>();
		// Background AsyncTask work is queued instead of run, so Cancel is pressed before any
		// unpacking starts.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Intent install = new Intent(explorer, InstallActivity.class).putExtra("ImportFilePath", storage + "/big.zip")
				.putExtra("ExportPath", storage.getPath()).putExtra("unZipSize", 307200L + 10240 + PNG.length);
		InstallActivity installing = Robolectric.buildActivity(InstallActivity.class, install).setup().get();
		installing.findViewById(R.id.CancelBtn).performClick();
		// The queued work runs only after the cancel, and the idle that follows delivers its
		// results.
		background.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(installing.isFinishing());
		// Nothing from the package reached the storage.
		assertFalse(new File(storage, "data/x.dat").exists());
		assertNull(shadowOf(installing).getNextStartedActivity());
	}

	@Test
	public void unpackingPutsDataUnderTheExportRootAndNestedApksWithTheAppsAndCountsEveryByte() throws Exception {
		// A package holding a "com.a/files" path is given Android/data as its export root.
		assertEquals(storage + "/Android/data", ApkExtractor.readZipInfo(
				pack(new File(storage, "a.gpk"), "game.apk", "com.a/files/save.dat").getPath()).getName());
		// Entries: image, a 300 KB file under x/android, a 300 KB obb and a 10 KB apk inside bin.
		File gpk = pack(new File(storage, "b.gpk"), "icon.png", "x/android/skip.dat", "com.b/main.obb", "bin/b.apk");
		Bookmark info = ApkExtractor.readZipInfo(gpk.getPath());
		assertEquals(storage + "/Android/obb", info.getName());
		// The id holds the byte total: the image + 2 × 307200 (skip.dat and main.obb) + 10240.
		assertEquals(PNG.length + 307200 * 2 + 10240, info.getId());
		assertEquals(new ArrayList<String>(), openFiles());

		List<Long> progress = new ArrayList<Long>();
		ApkExtractor extractor = new ApkExtractor();
		// The callback receives running byte counts during extraction.
		assertTrue(extractor.extractZip(gpk.getPath(), info.getName(), info.getId(), progress::add));
		assertEquals(307200, new File(info.getName(), "com.b/main.obb").length());
		assertEquals(10240, new File(extractor.getApkPath()).length());
		assertEquals(new File(storage, "7yaz/apps"), new File(extractor.getApkPath()).getParentFile());
		// The nested apk goes only to the apps folder, not to its zip path under the root.
		assertFalse(new File(info.getName(), "bin/b.apk").exists());
		List<Long> sorted = new ArrayList<Long>(progress);
		sorted.sort(null);
		// Progress never goes down and ends exactly at the total from readZipInfo.
		assertEquals(progress, sorted);
		assertEquals(info.getId(), (long) progress.get(progress.size() - 1));
	}

	/** Stands in for root's package manager: a silent install succeeds. */
	@Implements(ApkUtils.class)
	public static class RootInstall {
		@Implementation
		protected static int installApkSilently(Context context, String apkPath) {
			// Any non-error result is enough, since the test checks only the screen state
			// afterwards.
			return 1;
		}
	}

	/** Writes a package: ".png"/".jpg" names get a picture, ".apk" names 10 KB, names ending "/" are folders, others 300 KB. */
	private static File pack(File file, String... names) throws IOException {
		// Parent folders are made first, so paths like games/maps/e.zip can be written.
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				if (name.endsWith(".png") || name.endsWith(".jpg")) {
					out.write(PNG);
				} else if (!name.endsWith("/")) {
					byte[] data = new byte[name.endsWith(".apk") ? 10240 : 307200];
					// Contents depend only on the name length, so the files are the same on every
					// run.
					Arrays.fill(data, (byte) name.length());
					out.write(data);
				}
				out.closeEntry();
			}
		}
		return file;
	}

	/** The files on the storage that this process holds open, as Linux lists them in /proc/self/fd. */
	private List<String> openFiles() throws IOException {
		List<String> open = new ArrayList<String>();
		// Each entry in /proc/self/fd is a symbolic link to the file that descriptor holds.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					Path file = Files.readSymbolicLink(fd);
					// Comparison uses the canonical storage path, because the links resolve to
					// real paths. Path.startsWith matches whole path components.
					if (file.startsWith(storage.getCanonicalPath())) {
						open.add(file.toString());
					}
				} catch (IOException e) {
					// closed meanwhile
				}
			}
		}
		return open;
	}

	private static ListView list(FileExplorer explorer) {
		return ((PullToRefreshListView) explorer.findViewById(R.id.p2rlv)).getRefreshableView();
	}

	private static View row(FileExplorer explorer, int i) {
		// A null convertView renders the row fresh from the adapter's current data.
		return list(explorer).getAdapter().getView(i, null, list(explorer));
	}

	/** The names the listing's rows show, rendered by the explorer's own adapter. */
	private static List<String> rows(FileExplorer explorer) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list(explorer).getAdapter().getCount(); i++) {
			names.add(((TextView) row(explorer, i).findViewById(R.id.FileName)).getText().toString());
		}
		return names;
	}

	private static List<String> waitRows(FileExplorer explorer, int count) {
		Market.waitFor(count + " rows", () -> rows(explorer).size() == count);
		return rows(explorer);
	}

	private static void expectRows(FileExplorer explorer, String... names) {
		try {
			// On timeout, assertEquals is rerun so the failure shows the expected and actual rows
			// side by side.
			Market.waitFor(Arrays.toString(names), () -> rows(explorer).equals(Arrays.asList(names)));
		} catch (AssertionError e) {
			assertEquals(Arrays.asList(names), rows(explorer));
		}
	}

	private static void click(FileExplorer explorer, String name) {
		// The name must be present, otherwise indexOf gives -1 and rendering that row fails.
		int i = rows(explorer).indexOf(name);
		// The position is passed as the item id too.
		list(explorer).performItemClick(row(explorer, i), i, i);
	}

	private static Intent next(FileExplorer explorer) {
		Intent[] next = new Intent[1];
		// A one-element array holds the result because a lambda cannot assign a local.
		// getNextStartedActivity hands each intent out only once, so the first non-null one must
		// be kept.
		Market.waitFor("an activity to start", () -> (next[0] = shadowOf(explorer).getNextStartedActivity()) != null);
		return next[0];
	}

	private static void pressBack(FileExplorer explorer) {
		// Only a key-down event is sent, and each call counts as one back press.
		explorer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** A finger dragging the list down well past the refresh header, then letting go. */
	private static void pullDown(PullToRefreshListView view) {
		long t = SystemClock.uptimeMillis();
		// Every event carries time t at x 100, while y moves 100 → 150 → 800 and lifts at 800,
		// well past the header.
		for (float[] step : new float[][] { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 150 },
				{ MotionEvent.ACTION_MOVE, 800 }, { MotionEvent.ACTION_UP, 800 } }) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) step[0], 100, step[1], 0));
		}
	}
}
