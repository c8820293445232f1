/*
 * Robolectric tests for the Baidu channel's SDKManagerImpl that drive it the way the game does and
 * check the "code msg" strings it sends to the user and order callbacks. Every test starts with a
 * fresh activity and manager, and steers BDGameSDK through its setNext* and fire* methods to
 * produce failed init or login, account changes and payment results. Orders are built as the JSON
 * text the game sends, and their Order_Ext decides between Baidu payment and the MYPass cashier.
 */
package com.ixdaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.baidu.gamesdk.BDGameSDK;
import com.torsavo.pass.PassPages;
import com.torsavo.pass.order.MYOrderActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDKManagerImplTest {

	/**
	 * Each callback is stored as "code msg", so list positions show the order in which events
	 * arrived.
	 */
	private final List<String> user = new ArrayList<String>();
	private final List<String> order = new ArrayList<String>();
	private SDKManagerImpl manager;

	@Before
	public void setUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new SDKManagerImpl();
		manager.setUserCallback(recorder(user));
		manager.setOrderCallback(recorder(order));
	}

	private static SDKCallback recorder(final List<String> into) {
		return new SDKCallback() {
			@Override
			public void invokeWithMsg(int code, String msg) {
				into.add(code + " " + msg);
			}
		};
	}

	/**
	 * Order_Ext goes in as a string, so the JSON holds it as a string value rather than a nested
	 * object.
	 */
	private static String orderText(String ext) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("CpOrder_Id", "cp-1");
		map.put("Product_Id", "p-1");
		map.put("Open_Id", "o-1");
		map.put("Product_Name", "Gems");
		map.put("Product_Price", "6");
		map.put("Product_Count", "1");
		map.put("Order_Ext", ext);
		return SDKUtil.mapToStr(map);
	}

	@Test
	public void loginStartsBaiduOnceAndHandsOnItsAccount() throws Exception {
		manager.login();
		manager.login();

		// Two logins give three entries: InitSuccess and LoginSuccess from the first, and only a
		// LoginSuccess from the second, so init is reported once. The success message is JSON
		// holding channel, user_sdk, uid and token.
		assertEquals(3, user.size());
		assertEquals(SDKCallback.UserResultCode.InitSuccess + " Init success!", user.get(0));
		String[] success = user.get(2).split(" ", 2);
		assertEquals(SDKCallback.UserResultCode.LoginSuccess, Integer.parseInt(success[0]));
		JSONObject account = new JSONObject(success[1]);
		assertEquals("110000", account.getString("channel"));
		assertEquals("Baidu", account.getString("user_sdk"));
		assertEquals(BDGameSDK.getLoginUid(), account.getString("uid"));
		assertEquals(BDGameSDK.getLoginAccessToken(), account.getString("token"));
		assertTrue(manager.isLogined());
	}

	@Test
	public void failedInitFailsTheLoginAndIsTriedAgain() {
		// Only the next init fails. The second login runs init again, and it succeeds this time,
		// so a failed init is not remembered.
		BDGameSDK.setNextInitResult(-1);
		manager.login();
		assertEquals(SDKCallback.UserResultCode.InitFailed + " Init failed!", user.get(0));
		assertEquals(SDKCallback.UserResultCode.LoginFailed + " Init failed!", user.get(1));

		manager.login();
		assertEquals(SDKCallback.UserResultCode.InitSuccess + " Init success!", user.get(2));
		assertTrue(manager.isLogined());
	}

	@Test
	public void failedLoginReportsTheCode() {
		// The Baidu result code is passed through into the failure message.
		BDGameSDK.setNextLoginResult(-3);
		manager.login();
		assertEquals(SDKCallback.UserResultCode.LoginFailed + " Login error code = -3!", user.get(1));
		assertFalse(manager.isLogined());
	}

	@Test
	public void logoutEndsTheBaiduSession() {
		manager.login();
		manager.requestLogout();
		assertEquals(SDKCallback.UserResultCode.LogoutSuccess + " Logout success!", user.get(2));
		assertFalse(manager.isLogined());
		// The Baidu session itself ends as well, not only the logined flag.
		assertNull(BDGameSDK.getLoginUid());
	}

	@Test
	public void switchedAccountOrExpiredSessionEndsTheGameSession() {
		String logout = SDKCallback.UserResultCode.LogoutSuccess + " Logout success!";
		manager.login();
		// -20 leaves the session in place. -21, 0 and a session-invalid event each log out, and
		// the test logs in again between them, so the three LogoutSuccess entries land at indexes
		// 2, 4 and 6.
		BDGameSDK.fireChangeAccount(-20);
		assertTrue(manager.isLogined());
		BDGameSDK.fireChangeAccount(-21);
		assertEquals(logout, user.get(2));
		manager.login();
		BDGameSDK.fireChangeAccount(0);
		assertEquals(logout, user.get(4));
		manager.login();
		BDGameSDK.fireSessionInvalid(0);
		assertEquals(logout, user.get(6));
		assertFalse(manager.isLogined());
	}

	@Test
	public void paidBaiduOrderSucceeds() {
		manager.login();
		BDGameSDK.setNextPayResult(0);
		manager.order(orderText("{\"IsXiaoXi\":false}"));
		// Success carries an empty message, hence the trailing space.
		assertEquals(SDKCallback.OrderResultCode.OrderSuccess + " ", order.get(0));
	}

	@Test
	public void orderExtThatIsNotJsonGoesToBaiduWhichAnswersUnpaid() {
		manager.login();
		// An Order_Ext that isn't JSON is not rejected: the order goes to Baidu, which answers -1
		// unpaid when no result has been set.
		manager.order(orderText("not json"));
		assertEquals(SDKCallback.OrderResultCode.OrderFailed + " Pay error code = -1 Desc = unpaid", order.get(0));
	}

	@Test
	public void xiaoXiOrderGoesToTheMYPassCashier() {
		Application app = RuntimeEnvironment.getApplication();
		// There is no login first, and the MYPass cashier still opens.
		manager.order(orderText("{\"IsXiaoXi\":true,\"XiaoXiNotifyUrl\":\"http://127.0.0.1/notify\"}"));
		Intent cashier = shadowOf(app).getNextStartedActivity();
		assertEquals(MYOrderActivity.class.getName(), cashier.getComponent().getClassName());

		// Loading the PAY_RESULT success URL in the cashier page is what sends OrderSuccess.
		PassPages.go(PassPages.open(MYOrderActivity.class, cashier), PassPages.PAY_RESULT + "success");
		assertEquals(SDKCallback.OrderResultCode.OrderSuccess + " Pay Success!", order.get(0));
	}

	@Test
	public void xiaoXiOrderWithoutNotifyUrlFails() {
		// IsXiaoXi without XiaoXiNotifyUrl fails before any activity is started.
		manager.order(orderText("{\"IsXiaoXi\":true}"));
		assertEquals(SDKCallback.OrderResultCode.OrderFailed + " Order_Ext json error!", order.get(0));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void quitFinishesTheGameAfterBaiduExit() {
		manager.quit();
		assertTrue(UnityPlayer.currentActivity.isFinishing());
	}

	@Test
	public void channelTellsItsIdNameAndOperations() {
		assertEquals("110000", manager.getChannelID());
		assertEquals("百度", manager.getChannelName());
		// isSupportMethod needs the exact name, so "Pay" doesn't match "Order".
		assertTrue(manager.isSupportMethod("Order"));
		assertFalse(manager.isSupportMethod("Pay"));
	}
}
