/*
 * Drives the game hall activity under Robolectric through the JavaScript bridge object the page
 * uses. It checks launch, the loading cover, game status and launching, downloads, key forwarding
 * and the no-network dialog. A WebView shadow records every URL the activity loads, so page
 * callbacks are read back from that list. The download test runs a local HTTP server and pumps the
 * main looper until the expected callback appears.
 */
package com.lannolia.tv.gamebox.act;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.*;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.lannolia.tv.gamebox.R;
import com.lannolia.tv.gamebox.app.Contants;
import com.lannolia.tv.gamebox.utils.UrlUtils;
import com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadow.api.Shadow;

/**
 * Registering PageWebView in Config makes every WebView in these tests record its loadUrl calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHallActTest.PageWebView.class)
public class GameHallActTest {

	/** Records every URL that the app sends to the page. */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		/**
		 * Kept in call order, so callbacks that later loads overwrite in getLastLoadedUrl can
		 * still be found.
		 */
		final List<String> calls = new ArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			calls.add(url);
			// Calling the parent keeps getLastLoadedUrl working for tests that need only the
			// newest URL.
			super.loadUrl(url);
		}
	}

	private Application app;
	private Intent launcher;
	private ActivityController<GameHallAct> controller;
	private GameHallAct act;
	private GameHallAct.JsOperation page;

	@Before
	public void launch() {
		app = RuntimeEnvironment.getApplication();
		launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start and resume, so the page has already been loaded when each test
		// begins.
		controller = Robolectric.buildActivity(GameHallAct.class, launcher).setup();
		act = controller.get();
		// The bridge is fetched under the name the activity registered it with; tests call its
		// methods directly instead of from script.
		page = (GameHallAct.JsOperation) web().getJavascriptInterface("androidNative");
	}

	private PageWebView web() {
		return Shadow.extract(act.wvGameHall);
	}

	private static String game(String id, String pkg, String link) {
		// Example: game("1", "p", "") gives
		// {"gameName":"G1","gameId":"1","packageName":"p","link":""}.
		return "{\"gameName\":\"G" + id + "\",\"gameId\":\"" + id + "\",\"packageName\":\"" + pkg
				+ "\",\"link\":\"" + link + "\"}";
	}

	private static boolean logged(String text) {
		// Matches a substring of any message under any tag, so each analytics field can be checked
		// separately.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void launcherOpensTheHall() {
		assertEquals(GameHallAct.class.getName(), launcher.getComponent().getClassName());
		assertSame(act.findViewById(R.id.wv_game_hall), act.wvGameHall);
		assertSame(act.findViewById(R.id.rl_loading_hall), act.rlLoadingHall);
		assertEquals(View.VISIBLE, act.rlLoadingHall.getVisibility());
		assertTrue(act.wvGameHall.getSettings().getJavaScriptEnabled());
		assertNotNull(page);
		assertEquals(UrlUtils.formatUrl(Contants.URL), web().getLastLoadedUrl());
		assertTrue(web().getLastLoadedUrl().startsWith("https://"));
		// URLUtil.isNetworkUrl rejects both strings, so formatUrl returns null.
		assertNull(UrlUtils.formatUrl(""));
		assertNull(UrlUtils.formatUrl("not a url"));
	}

	@Test
	public void loadingCoverGoesOnlyAfterLoadingTime() {
		page.gameboxLoadingFinish();
		// After LOADING_TIME minus 1000 ms the cover still shows; one more second must hide it, so
		// the hide is delayed within that last second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GameHallAct.LOADING_TIME - 1000));
		assertEquals(View.VISIBLE, act.rlLoadingHall.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.GONE, act.rlLoadingHall.getVisibility());
	}

	private ComponentName installGame(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// getLaunchIntentForPackage looks for a MAIN/LAUNCHER activity; without this filter
		// openGame would get no intent and return false.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		return main;
	}

	@Test
	public void gameStatusFollowsInstalledPackages() {
		installGame("com.example.snake");
		assertTrue(page.checkoutGameStatus(game("1", "com.example.snake", "")));
		assertFalse(page.checkoutGameStatus(game("2", "com.example.absent", "")));
	}

	@Test
	public void openGameStartsTheInstalledGame() {
		ComponentName main = installGame("com.example.snake");
		assertTrue(page.openGame(game("1", "com.example.snake", "http://h/s.apk")));
		// The started intent must target the launcher activity that installGame registered.
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
		assertTrue(logged("openGameAnalyze"));
		// The event must carry all four game fields, each written as key=value.
		assertTrue(logged("gameName=G1") && logged("gameId=1") && logged("packageName=com.example.snake")
				&& logged("link=http://h/s.apk"));
		assertFalse(page.openGame(game("2", "com.example.absent", "")));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private void awaitPage(String last) throws InterruptedException {
		// Waits up to 60 s of real time and returns quietly on timeout, leaving the assertions
		// that follow to report the failure.
		long end = System.currentTimeMillis() + 60000;
		while (!web().calls.contains(last) && System.currentTimeMillis() < end) {
			// Idling the main looper delivers callbacks posted by download threads, while the real
			// sleep lets those threads progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	@Test
	public void downloadGameFetchesReportsAndInstalls() throws Exception {
		// 24 << 20 is 25165824 bytes, drawn from a fixed seed so every run serves the same
		// content.
		final byte[] served = new byte[24 << 20];
		new Random(7).nextBytes(served);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/game.apk")) {
				// Requires a Range header: "bytes=0-" drops its six-character prefix and splits
				// with limit -1 into ["0", ""]. The empty end means the last byte, so 0 to
				// 25165823 goes out as 25165824 bytes with status 206.
				String[] range = exchange.getRequestHeaders().getFirst("Range").substring(6).split("-", -1);
				int from = Integer.parseInt(range[0]);
				int to = range[1].isEmpty() ? served.length - 1 : Integer.parseInt(range[1]);
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + served.length);
				exchange.sendResponseHeaders(206, to - from + 1);
				exchange.getResponseBody().write(served, from, to - from + 1);
			} else if (exchange.getRequestURI().getPath().equals("/chunked.apk")) {
				// A length of 0 makes HttpServer send a chunked body with no Content-Length, so
				// the client never learns a total; 1 << 20 bytes are written.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(served, 0, 1 << 20);
			} else {
				// Any other path, such as /missing.apk, gets a 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		// Registers block counts for the save root, so StatFs queries on that path report space.
		ShadowStatFs.registerStats(FileDownloadUtils.getDefaultSaveRootPath(), 100000, 100000, 100000);
		// Android binds FileDownloader's service from the manifest; here the test does the host's part
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SeparateProcessService.class),
				Robolectric.buildService(SeparateProcessService.class).create().get().onBind(new Intent()));
		String link = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			page.downloadGame(game("7", "com.example.kart", link + "/game.apk"));
			awaitPage("javascript:apkDownloadFinish(\"7\")");
			assertTrue(logged("downloadAnalyze"));
			// The file is named by package name, not by game id.
			File apk = new File(FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "com.example.kart");
			assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
			assertTrue(web().calls.contains("javascript:apkDownloadStart(\"7\")"));
			assertEquals("游戏下载完成！", ShadowToast.getTextOfLatestToast().trim());
			// Matches what PackageUtils.installNormal builds: ACTION_VIEW on a file URI with the
			// APK MIME type.
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(Uri.fromFile(apk), install.getData());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// a server that gives no total size
			page.downloadGame(game("9", "com.example.chunked", link + "/chunked.apk"));
			awaitPage("javascript:apkDownloadFinish(\"9\")");
			// Takes this download's install intent off the queue, so the final assertNull sees
			// only what the failed download started.
			shadowOf(app).getNextStartedActivity();
			int percents = 0;
			for (String call : web().calls) {
				if (call.startsWith("javascript:apkDownloadBackground(")) {
					percents++;
					// Even without a total size, the last argument must be 100 or one or two
					// digits, keeping the percent between 0 and 100.
					assertTrue(call, call.matches(".*,(100|\\d\\d?)\\)"));
				}
			}
			assertTrue(percents > 0);

			// A 404 must produce the fail callback and toast, and must start no installer.
			page.downloadGame(game("8", "com.example.gone", link + "/missing.apk"));
			awaitPage("javascript:apkDownloadFail(\"8\")");
			assertTrue(web().calls.contains("javascript:apkDownloadFail(\"8\")"));
			assertEquals("游戏下载失败！", ShadowToast.getTextOfLatestToast().trim());
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void channelNameIsTheFlavor() {
		assertEquals("znds", page.getChannelName());
	}

	@Test
	public void pageLogReachesTheLog() {
		page.loggerMsg("hello from h5");
		assertTrue(logged("hello from h5"));
	}

	@Test
	public void exitAppFinishes() {
		page.exitApp();
		assertTrue(act.isFinishing());
	}

	@Test
	public void backKeyGoesToThePage() {
		// Back is consumed and the activity stays open, while key code 4, KEYCODE_BACK, is handed
		// to the page's controlKeyEvent.
		assertTrue(act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(act.isFinishing());
		assertEquals("javascript:controlKeyEvent(4)", web().getLastLoadedUrl());
	}

	@Test
	public void networkDialogFollowsTheNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so the connection can be restored at the end of the test.
		NetworkInfo connected = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Going offline and then pausing and resuming brings up the no-network dialog.
		controller.pause().resume();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		controller.pause().resume();
		// Still one shown dialog, because BaseActivity reuses a single Dialog and shows it only
		// when it is hidden.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		dialog.findViewById(R.id.btn_network_setting).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		shadowOf(cm).setActiveNetworkInfo(connected);
		// Once the network is back, a resume dismisses that same dialog.
		controller.pause().resume();
		assertFalse(dialog.isShowing());
	}
}
