package com.torsavo.pass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torsavo.pass.account.AccountManager;
import com.torsavo.pass.order.OrderManager;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the MYPass web pages' part in tests: opens the activity that MYPass started and sends its
 * WebViewClient the address that the page would go to.
 */
public class PassPages {

	public static final String LOGIN_RESULT = "eGlhb3hpOi8vbG9naW4/ZGF0YT0=";
	public static final String LOGOUT = "eGlhb3hpOi8vbG9nb3V0";
	public static final String UPDATE = "eGlhb3hpOi8vdXBkYXRlP2RhdGE9";
	public static final String BADGE = "eGlhb3hpOi8vYmFkZ2U/ZGF0YT0=";
	public static final String DOWNLOAD = "eGlhb3hpOi8vZG93bmxvYWQ/ZGF0YT0=";
	public static final String OPEN_URL = "eGlhb3hpOi8vb3BlbnVybD9kYXRhPQ==";
	public static final String PAY_RESULT = "eGlhb3hpcGF5Oi8v";

	public static final String CENTER = "http://127.0.0.1/center";

	/** What the login page hands back for a player, without float ball, notice or update. */
	public static JSONObject loginData(String openid) throws Exception {
		return new JSONObject().put("openid", openid).put("username", "alice").put("token", "t-" + openid)
				.put("auto_login", true).put("show_float", false).put("float_img", "").put("float_url", CENTER)
				.put("show_notice", false).put("notice_url", "http://127.0.0.1/notice").put("prefixs", "d2VpeGluOi8v")
				.put("update", "").put("badge", "0");
	}

	public static String loginUrl(JSONObject data) throws Exception {
		// The JSON is URL-encoded as UTF-8, e.g. {"a":1} becomes %7B%22a%22%3A1%7D.
		return LOGIN_RESULT + URLEncoder.encode(data.toString(), "UTF-8");
	}

	/** The JSON that MYPass sent with the page that it opened. */
	public static JSONObject sent(Activity page) throws Exception {
		String url = shadowOf(webView(page)).getLastLoadedUrl();
		// Takes everything from the first '{' on. The loaded URL must end in raw, unencoded JSON.
		return new JSONObject(url.substring(url.indexOf('{')));
	}

	public static Intent nextStarted() {
		// Removes and returns the oldest started intent not yet read, or null when there is none.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static <T extends Activity> T open(Class<T> page, Intent intent) {
		return Robolectric.buildActivity(page, intent).setup().get();
	}

	public static WebView webView(Activity page) {
		ViewGroup content = page.findViewById(android.R.id.content);
		// Relies on the layout: content's first child holds the title bar at 0 and the WebView at
		// 1.
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
	}

	public static boolean go(Activity page, String url) {
		WebView webView = webView(page);
		// True when MYPass handled the address itself instead of letting the WebView load it.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	/** Runs the main looper until the condition holds, while other threads do their work. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// At most 250 rounds of 20 ms, about 5 s. It returns quietly if the condition never holds,
		// so callers assert afterwards.
		for (int i = 0; i < 250 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** MYPass keeps its managers for the process; each test starts as a new process would. */
	public static void reset() throws Exception {
		for (Class<?> manager : new Class<?>[] {AccountManager.class, OrderManager.class}) {
			// Both managers must keep a static field named instance. Any other name throws
			// NoSuchFieldException here.
			Field instance = manager.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}
}
