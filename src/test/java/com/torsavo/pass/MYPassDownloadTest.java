/*
 * Robolectric tests for MYPass update downloads, page downloads, the channel read from the
 * package, and the floating ball. They run against a local HTTP server that serves a 50000-byte
 * fake APK at /game.apk, the real icon at /ball.png and 404 for any other path. Login goes through
 * MYPass.toLogin and the account page that PassPages opens, and its login data can carry an update
 * offer, ball settings or a badge count. The test creates MYDownloadService itself and registers
 * it for binding, but calls onStartCommand by hand, so runDownload plays the system's part and
 * then waits for the worker thread.
 */
package com.torsavo.pass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torsavo.pass.account.MYAccountActivity;
import com.torsavo.pass.account.MYAccountInfo;
import com.torsavo.pass.common.FloatIconView;
import com.torsavo.pass.common.MYDownloadService;
import com.torsavo.pass.common.NotificationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MYPassDownloadTest {

	/**
	 * Filled with i mod 256 in setUp, so the installed file can be compared byte for byte.
	 */
	private final byte[] apk = new byte[50000];
	/**
	 * Login callbacks, stored as "TYPE msg".
	 */
	private final List<String> results = new ArrayList<String>();
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	private ActivityController<Activity> game;
	private MYDownloadService service;

	private final MYAccountInfo.MYLoginCallback login = new MYAccountInfo.MYLoginCallback() {
		@Override
		public void onCallBack(MYAccountInfo.MYLoginResultType type, String msg, MYAccountInfo info) {
			results.add(type + " " + msg);
		}
	};

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		final byte[] ball = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		// Port 0 lets the OS choose a free port, and base is built from the port it picked.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				byte[] body = path.equals("/game.apk") ? apk : path.equals("/ball.png") ? ball : null;
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		game = Robolectric.buildActivity(Activity.class).setup();
		// The host binds the service that MYPass asks for.
		service = Robolectric.buildService(MYDownloadService.class).create().get();
		// Binding to MYDownloadService then returns this instance's binder, so the test and MYPass
		// share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MYDownloadService.class), service.onBind(null));
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		PassPages.reset();
	}

	/**
	 * Starts login, opens the account page that was started, and loads the login URL built from
	 * data, which hands the login data to MYPass.
	 */
	private MYAccountActivity logIn(JSONObject data) throws Exception {
		MYPass.toLogin(login);
		MYAccountActivity page = PassPages.open(MYAccountActivity.class, PassPages.nextStarted());
		PassPages.go(page, PassPages.loginUrl(data));
		return page;
	}

	private JSONObject update(boolean forced) throws Exception {
		// forced decides whether the update dialog offers a way to skip, as the next two tests
		// show.
		JSONObject update = new JSONObject().put("version", "2.0").put("url", base + "/game.apk").put("desc", "new").put("forced", forced);
		return PassPages.loginData("u1").put("update", update);
	}

	/** The host runs the service that MYPass started; the installer gets what it downloaded. */
	private Intent runDownload() throws Exception {
		// Idling first lets MYPass record the service start, which is then run on this service.
		// The download thread is real, so idleUntil waits for the installer to start, and a last
		// idle delivers the handler's remaining messages.
		shadowOf(Looper.getMainLooper()).idle();
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		PassPages.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return PassPages.nextStarted();
	}

	private void assertInstalls(Intent installer) throws Exception {
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(installer.getData().getPath())));
	}

	@Test
	public void forcedUpdateDownloadsAndInstalls() throws Exception {
		logIn(update(true));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新（2.0）", shadowOf(dialog).getTitle());
		// A forced update hides the negative button, so the player can't skip it.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The last dialog shown is the loading box whose text the download updates.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
		assertInstalls(runDownload());
		// The loading text reached 100%, which shows that the service ran in update mode.
		assertEquals("正在下载：100%", shadowOf(loading).getMessage());
		assertEquals("安装更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The login callback has not fired after a forced update.
		assertTrue(results.isEmpty());
	}

	@Test
	public void optionalUpdateCanBeLeftForLater() throws Exception {
		logIn(update(false));
		// Choosing "later" delivers the login success and binds no download service.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("MY_LOGIN_RESULT_SUCCESS Login Success", results.get(0));
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	private String download(String file) throws Exception {
		// An app description whose package is com.other.game; installedPackageIsLaunched registers
		// that package.
		JSONObject app = new JSONObject().put("name", "Other").put("desc", "d").put("url", base + file).put("package", "com.other.game");
		// The DOWNLOAD page URL carries the description as URL-encoded JSON.
		return PassPages.DOWNLOAD + URLEncoder.encode(app.toString(), "UTF-8");
	}

	@Test
	public void pageDownloadGoesToTheInstallerOnce() throws Exception {
		MYAccountActivity page = logIn(PassPages.loginData("u1"));
		PassPages.go(page, download("/game.apk"));
		PassPages.go(page, download("/game.apk"));
		// A second request for the same app while the first is pending doesn't bind again; once
		// the download has finished, a third request binds anew.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

		assertInstalls(runDownload());
		PassPages.go(page, download("/game.apk"));
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void downloadProgressIsPostedOnTheChannel() {
		new NotificationHelper(service, "Other", "d").showProgress(40);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted on a channel that exists, which Android 8 and later require.
		assertNotNull(manager.getNotificationChannel(shadowOf(manager).getAllNotifications().get(0).getChannelId()));
	}

	@Test
	public void failedDownloadIsToldAndCanBeTriedAgain() throws Exception {
		MYAccountActivity page = logIn(PassPages.loginData("u1"));
		// /missing.apk gets a 404, so the service reports failure and a toast shows the app name.
		PassPages.go(page, download("/missing.apk"));
		shadowOf(Looper.getMainLooper()).idle();
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		PassPages.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Other下载失败".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Other下载失败", ShadowToast.getTextOfLatestToast());
		PassPages.go(page, download("/game.apk"));
		// A failed download doesn't block a retry: the next request binds again.
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void installedPackageIsLaunched() throws Exception {
		ComponentName main = new ComponentName("com.other.game", "com.other.game.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// A launcher activity is registered so com.other.game counts as installed and has a launch
		// intent.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		PassPages.go(logIn(PassPages.loginData("u1")), download("/game.apk"));
		assertEquals(main, PassPages.nextStarted().getComponent());
		// An installed package is launched instead of downloaded, and nothing is bound.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	private String channelOf(String comment) throws Exception {
		// A minimal zip carrying the given comment; MYPass is initialised again after sourceDir
		// points at it, and the channel is read from the data the account page was sent.
		File apk = File.createTempFile("app", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new java.util.zip.ZipEntry("classes.dex"));
			zip.setComment(comment);
		}
		app.getApplicationInfo().sourceDir = apk.getPath();
		MYPass.initPass(app, "YOUR_MYPASS_APP_ID");
		MYPass.toLogin(login);
		return PassPages.sent(PassPages.open(MYAccountActivity.class, PassPages.nextStarted())).getString("Channel");
	}

	@Test
	public void channelComesFromThePackageComment() throws Exception {
		assertEquals("c42", channelOf("c42"));
		// With no comment, the channel falls back to 000000.
		assertEquals("000000", channelOf(null));
	}

	private FloatIconView ball() {
		// Searches the views added to the window manager; returns null while the ball isn't shown.
		ShadowWindowManagerImpl windows = Shadow.extract(game.get().getSystemService(Context.WINDOW_SERVICE));
		for (View view : windows.getViews()) {
			if (view instanceof FloatIconView) {
				return (FloatIconView) view;
			}
		}
		return null;
	}

	private FloatIconView showBall() throws Exception {
		logIn(PassPages.loginData("u1").put("show_float", true).put("float_img", base + "/ball.png").put("badge", "0"));
		// Pausing and resuming makes the game the resumed activity before MYPass.onResume shows
		// the ball. The image loads on a thread, hence idleUntil.
		game.pause().resume();
		MYPass.onResume();
		PassPages.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ball() != null;
			}
		});
		return ball();
	}

	private static void touch(View view, int action, float x) {
		// Every event sits at y 300; only x varies between calls.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 300, 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void floatBallFollowsTheGameAndOpensTheUserCenter() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		FloatIconView ball = showBall();
		float density = app.getResources().getDisplayMetrics().density;
		// The ball image is scaled to 45 dp, for example 90 px at density 2.
		assertEquals((int) (45 * density), ((BitmapDrawable) ball.getDrawable()).getBitmap().getWidth());

		// onPause removes the ball's window and onResume adds it back.
		MYPass.onPause();
		assertNull(ball());
		MYPass.onResume();
		assertNotNull(ball());

		// A tap without movement opens the user center, whose data includes openid.
		touch(ball, MotionEvent.ACTION_DOWN, 100);
		touch(ball, MotionEvent.ACTION_UP, 100);
		shadowOf(Looper.getMainLooper()).idle();
		MYAccountActivity center = PassPages.open(MYAccountActivity.class, PassPages.nextStarted());
		assertTrue(PassPages.sent(center).has("openid"));

		// With badge 0 no dot is drawn; the BADGE URL with 3 turns it on and the pixel reads red.
		assertEquals(Color.TRANSPARENT, badgePixel(ball));
		PassPages.go(center, PassPages.BADGE + "{\"badge\":\"3\"}");
		assertEquals(Color.RED, badgePixel(ball));
	}

	/** The colour at the ball's top right corner, where the badge dot is drawn. */
	private static int badgePixel(View ball) {
		Bitmap shot = Bitmap.createBitmap(ball.getWidth(), ball.getHeight(), Bitmap.Config.ARGB_8888);
		ball.draw(new Canvas(shot));
		// The point (w - w/8, w/8) is the dot's centre when it is drawn on the right side; onDraw
		// measures the vertical position from the width as well.
		return shot.getPixel(ball.getWidth() - ball.getWidth() / 8, ball.getWidth() / 8);
	}

	@Test
	public void draggedBallSnapsToTheNearerEdge() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		FloatIconView ball = showBall();
		WindowManager.LayoutParams position = (WindowManager.LayoutParams) ball.getLayoutParams();
		touch(ball, MotionEvent.ACTION_DOWN, 100);
		touch(ball, MotionEvent.ACTION_MOVE, 40);
		touch(ball, MotionEvent.ACTION_UP, 40);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// Dragging left from x 100 to 40 snaps the ball to the left edge, x = 0, once a second of
		// animation has run.
		assertEquals(0, position.x);

		int width = app.getResources().getDisplayMetrics().widthPixels;
		touch(ball, MotionEvent.ACTION_DOWN, 0);
		touch(ball, MotionEvent.ACTION_MOVE, width - 10);
		touch(ball, MotionEvent.ACTION_UP, width - 10);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// Dragging to near the right side snaps the ball there, so x is at least the screen width
		// minus the ball's width.
		assertTrue(position.x >= width - ball.getWidth());
	}

	@Test
	public void withoutOverlayPermissionTheBallAsksForIt() throws Exception {
		ShadowSettings.setCanDrawOverlays(false);
		MYAccountActivity page = logIn(PassPages.loginData("u1").put("show_float", true).put("float_img", base + "/ball.png"));
		PassPages.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "开启悬浮窗权限，获得更多游戏体验哦~".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			}
		});
		// Without overlay permission a dialog asks for it and no ball is added.
		assertNull(ball());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's positive button opens the overlay permission settings.
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(page).getNextStartedActivity().getAction());
	}
}
