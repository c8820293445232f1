/*
 * Robolectric tests drive MYPass's login, logout, user-center and order flows with PassPages
 * acting as the web pages. Each test calls a MYPass entry point, builds the activity that call
 * started, and then feeds that activity's WebViewClient a page address or a load error. Every
 * login, order and logout callback appends "type msg" to one shared list, so each assertion checks
 * both an outcome and its position among all outcomes. tearDown clears the managers' static
 * instances so the next test starts with fresh managers.
 */
package com.torsavo.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.torsavo.pass.account.MYAccountActivity;
import com.torsavo.pass.account.MYAccountInfo;
import com.torsavo.pass.order.MYOrderActivity;
import com.torsavo.pass.order.MYOrderInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MYPassTest {

	/**
	 * Filled by all three callbacks in call order, so an index counts outcomes of every kind
	 * together.
	 */
	private final List<String> results = new ArrayList<String>();
	private MYAccountInfo account;
	private Activity game;

	/**
	 * Keeps the info that arrives with each call, so after several logins the last one wins.
	 */
	private final MYAccountInfo.MYLoginCallback login = new MYAccountInfo.MYLoginCallback() {
		@Override
		public void onCallBack(MYAccountInfo.MYLoginResultType type, String msg, MYAccountInfo info) {
			results.add(type + " " + msg);
			account = info;
		}
	};

	private final MYOrderInfo.MYOrderCallback order = new MYOrderInfo.MYOrderCallback() {
		@Override
		public void onCallBack(MYOrderInfo.MYOrderResultType type, String msg, MYOrderInfo info) {
			results.add(type + " " + msg);
		}
	};

	@Before
	public void setUp() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Registered through MYPass's static setter before each test. Logout outcomes land in the
		// same list as login and order outcomes.
		MYPass.setLogoutCallback(new MYAccountInfo.MYLogoutCallback() {
			@Override
			public void onCallBack(MYAccountInfo.MYLogoutResultType type, String msg) {
				results.add(type + " " + msg);
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		PassPages.reset();
	}

	private MYAccountActivity openAccountPage() {
		// Takes the next intent from the application's queue of started activities, so each call
		// consumes one start.
		return PassPages.open(MYAccountActivity.class, PassPages.nextStarted());
	}

	private static String loadedUrl(Activity page) {
		return shadowOf(PassPages.webView(page)).getLastLoadedUrl();
	}

	/**
	 * Completes a login for the given openid and adds exactly one entry to results. For example,
	 * in logoutNeedsALogin that entry sits at index 1, between the two logout outcomes.
	 */
	private MYAccountActivity logIn(String openid) throws Exception {
		MYPass.toLogin(login);
		MYAccountActivity page = openAccountPage();
		assertTrue(PassPages.go(page, PassPages.loginUrl(PassPages.loginData(openid))));
		return page;
	}

	@Test
	public void loginSavesTheAccountAndOpensTheNotice() throws Exception {
		MYPass.toLogin(login);
		MYAccountActivity page = openAccountPage();
		JSONObject sent = PassPages.sent(page);
		assertEquals("YOUR_MYPASS_APP_ID", sent.getString("appid"));
		assertEquals("000000", sent.getString("Channel"));
		// No login has happened yet in this test, so the page gets an empty accounts object.
		assertEquals(0, sent.getJSONObject("accounts").length());

		// Putting null removes the prefixs key from the org.json object. show_notice true makes
		// MYPass start a second account page after the login page finishes.
		PassPages.go(page, PassPages.loginUrl(PassPages.loginData("u1").put("show_notice", true).put("prefixs", null)));
		assertEquals("MY_LOGIN_RESULT_SUCCESS Login Success", results.get(0));
		assertEquals("u1", account.userID);
		assertEquals("t-u1", account.token);
		assertTrue(page.isFinishing());
		// The notice page loads notice_url from loginData followed by ?data=.
		assertTrue(loadedUrl(openAccountPage()).startsWith("http://127.0.0.1/notice?data="));

		MYPass.toLogin(login);
		sent = PassPages.sent(openAccountPage());
		// The second login page receives the saved token, keyed by openid.
		assertEquals("t-u1", sent.getJSONObject("accounts").getString("u1"));
		assertTrue(sent.getBoolean("auto"));
	}

	@Test
	public void closingTheLoginPageCancelsTheLogin() {
		MYPass.toLogin(login);
		// The title bar is the first child of the WebView's parent. Its third child is the close
		// control, which must report the same cancel as the back press below.
		ViewGroup titleBar = (ViewGroup) ((ViewGroup) PassPages.webView(openAccountPage()).getParent()).getChildAt(0);
		titleBar.getChildAt(2).performClick();
		MYPass.toLogin(login);
		openAccountPage().onBackPressed();
		assertEquals("MY_LOGIN_RESULT_FAIL Login Cancel", results.get(0));
		assertEquals("MY_LOGIN_RESULT_FAIL Login Cancel", results.get(1));
	}

	@Test
	public void pageErrorFailsTheLogin() {
		MYPass.toLogin(login);
		MYAccountActivity page = openAccountPage();
		// A failed sub-resource load (mainFrame false), here with a null error, is ignored: no
		// result is recorded and the page stays open. Only the main-frame failure on the next line
		// fails the login.
		shadowOf(PassPages.webView(page)).getWebViewClient().onReceivedError(PassPages.webView(page), request(false), null);
		assertTrue(results.isEmpty());
		assertFalse(page.isFinishing());
		shadowOf(PassPages.webView(page)).getWebViewClient().onReceivedError(PassPages.webView(page), request(true), error());
		assertEquals("MY_LOGIN_RESULT_FAIL NetworkConnect Error! Login Failed", results.get(0));
		assertTrue(page.isFinishing());
	}

	/** A failed load of the page itself (mainFrame) or of an image, script or icon on it. */
	static WebResourceRequest request(final boolean mainFrame) {
		// getUrl returns CENTER, and every other method returns mainFrame. The proxy therefore
		// works only for getUrl and for methods that return a boolean, such as isForMainFrame.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getUrl") ? Uri.parse(PassPages.CENTER) : mainFrame;
					}
				});
	}

	static WebResourceError error() {
		return new WebResourceError() {
			@Override
			public int getErrorCode() {
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			@Override
			public CharSequence getDescription() {
				return "net::ERR_NAME_NOT_RESOLVED";
			}
		};
	}

	@Test
	public void withoutNetworkTheLoginWaitsForRetry() {
		// Keeps the current network so it can be restored before the retry.
		ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, toLogin starts no page and shows a dialog instead. Pressing its
		// positive button retries, and the retry then starts the account activity.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MYPass.toLogin(login);
		assertNull(PassPages.nextStarted());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(MYAccountActivity.class.getName(), PassPages.nextStarted().getComponent().getClassName());
	}

	@Test
	public void withoutAppIdLoginAndOrderFail() {
		// Initialising with a null app id makes both login and order fail at once, without
		// starting any page.
		MYPass.initPass(RuntimeEnvironment.getApplication(), null);
		MYPass.toLogin(login);
		MYPass.toOrder(new MYOrderInfo(), order);
		assertEquals("MY_LOGIN_RESULT_FAIL APPID is NULL, Need Init First", results.get(0));
		assertEquals("MY_ORDER_RESULT_FAIL APPID is NULL, Need Init First", results.get(1));
		assertNull(PassPages.nextStarted());
	}

	@Test
	public void logoutNeedsALogin() throws Exception {
		// Nothing has logged in yet, so this logout fails at index 0. logIn adds index 1, and the
		// second logout lands at index 2.
		MYPass.toLogout();
		logIn("u1");
		MYPass.toLogout();
		assertEquals("MY_LOGOUT_RESULT_FAIL Account Info is NULL, Need Login First", results.get(0));
		assertEquals("MY_LOGOUT_RESULT_SUCCESS Logout Success", results.get(2));
	}

	@Test
	public void userCenterOpensWithTheAccountAfterLogin() throws Exception {
		// Without a login, the user center only shows a toast.
		MYPass.showUserCenter();
		assertEquals("用户未登陆，请先登陆", ShadowToast.getTextOfLatestToast());
		assertNull(PassPages.nextStarted());

		logIn("u1");
		MYPass.showUserCenter();
		MYAccountActivity center = openAccountPage();
		// The center URL is the float_url from loginData, with the sent JSON after ?data=.
		assertTrue(loadedUrl(center).startsWith(PassPages.CENTER + "?data="));
		assertEquals("t-u1", PassPages.sent(center).getString("token"));
	}

	@Test
	public void pageCommandsReachTheAccount() throws Exception {
		logIn("u1");
		MYPass.showUserCenter();
		MYAccountActivity center = openAccountPage();
		// The update command replaces the stored account. The openid check further down sees u2
		// rather than u1.
		assertTrue(PassPages.go(center, PassPages.UPDATE + "{\"openid\":\"u2\",\"username\":\"bob\",\"token\":\"t2\"}"));
		assertTrue(PassPages.go(center, PassPages.OPEN_URL + "http://127.0.0.1/news"));
		assertEquals("http://127.0.0.1/news", PassPages.nextStarted().getDataString());
		// This address begins with the prefixs value from loginData, so the client takes it over
		// and starts an ACTION_VIEW intent.
		assertTrue(PassPages.go(center, "d2VpeGluOi8vpay"));
		assertEquals(Intent.ACTION_VIEW, PassPages.nextStarted().getAction());
		// With checkActivities(true), Robolectric throws when no activity resolves an intent. The
		// same address then produces the not-installed toast instead of an intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		PassPages.go(center, "d2VpeGluOi8vpay");
		assertEquals("未安装相关应用，请先安装", ShadowToast.getTextOfLatestToast());
		// Clears the earlier toast so the next assertion can only pass if OPEN_URL shows the toast
		// again. It still returns true.
		ShadowToast.reset();
		assertTrue(PassPages.go(center, PassPages.OPEN_URL + "http://127.0.0.1/news"));
		assertEquals("未安装相关应用，请先安装", ShadowToast.getTextOfLatestToast());
		// A plain http address matches no command, so the WebView is left to load it itself.
		assertFalse(PassPages.go(center, "http://127.0.0.1/next"));

		MYPass.showUserCenter();
		assertEquals("u2", PassPages.sent(openAccountPage()).getString("openid"));

		// Index 0 holds logIn's success, so this logout is index 1.
		assertTrue(PassPages.go(center, PassPages.LOGOUT));
		assertEquals("MY_LOGOUT_RESULT_SUCCESS Logout Success", results.get(1));
		assertTrue(center.isFinishing());
	}

	@Test
	public void cashierResultReachesTheOrder() {
		// Each suffix after PAY_RESULT maps to a result: success to SUCCESS, cancel to CANCEL and
		// error to FAIL. The loop order fixes the indexes checked below.
		String[] outcomes = {"success", "cancel", "error"};
		for (String outcome : outcomes) {
			MYPass.toOrder(new MYOrderInfo(), order);
			MYOrderActivity cashier = PassPages.open(MYOrderActivity.class, PassPages.nextStarted());
			assertTrue(PassPages.go(cashier, PassPages.PAY_RESULT + outcome));
			assertTrue(cashier.isFinishing());
		}
		assertEquals("MY_ORDER_RESULT_SUCCESS Order Success", results.get(0));
		assertEquals("MY_ORDER_RESULT_CANCEL Order Cancel", results.get(1));
		assertEquals("MY_ORDER_RESULT_FAIL Order Failed", results.get(2));
	}

	@Test
	public void closedCashierCancelsAndFailedCashierFailsTheOrder() {
		MYPass.toOrder(new MYOrderInfo(), order);
		// Backing out of the cashier cancels the order.
		PassPages.open(MYOrderActivity.class, PassPages.nextStarted()).onBackPressed();
		MYPass.toOrder(new MYOrderInfo(), order);
		MYOrderActivity cashier = PassPages.open(MYOrderActivity.class, PassPages.nextStarted());
		shadowOf(PassPages.webView(cashier)).getWebViewClient().onReceivedError(PassPages.webView(cashier), request(false), null);
		assertFalse(cashier.isFinishing());
		shadowOf(PassPages.webView(cashier)).getWebViewClient().onReceivedError(PassPages.webView(cashier), request(true), error());
		// Exactly two results, which shows that the sub-resource error added nothing.
		assertEquals(2, results.size());
		assertEquals("MY_ORDER_RESULT_CANCEL Order Cancel", results.get(0));
		assertEquals("MY_ORDER_RESULT_FAIL NetworkConnect Error! Order Failed", results.get(1));
	}
}
