/*
 * Stand-in for the Baidu game SDK, a sign-in and billing service that can't be had here.
 * init and login answer 0, and pay answers unpaid (-1), unless a test's own call sets the next
 * answer. A login makes a uid and an access token that hold until logout. The account-switch and
 * session-invalid listeners are kept for a test to fire; the float view and the announcement do
 * nothing.
 */
package com.baidu.gamesdk;

import android.app.Activity;
import android.app.Application;

import com.baidu.platformsdk.PayOrderInfo;

import java.util.UUID;

public class BDGameSDK {

	private static final int UNPAID = -1;

	private static int nextInitResult = 0;
	private static int nextLoginResult = 0;
	private static int nextPayResult = UNPAID;
	private static int loginCount = 0;
	private static String loginUid;
	private static String loginAccessToken;
	private static IResponse<Void> changeAccountListener;
	private static IResponse<Void> sessionInvalidListener;

	public static void setNextInitResult(int resultCode) {
		nextInitResult = resultCode;
	}

	public static void setNextLoginResult(int resultCode) {
		nextLoginResult = resultCode;
	}

	public static void setNextPayResult(int resultCode) {
		nextPayResult = resultCode;
	}

	public static void fireChangeAccount(int resultCode) {
		changeAccountListener.onResponse(resultCode, "", null);
	}

	public static void fireSessionInvalid(int resultCode) {
		sessionInvalidListener.onResponse(resultCode, "", null);
	}

	public static void initApplication(Application application) {
	}

	public static void init(Activity activity, BDGameSDKSetting setting, IResponse<Void> response) {
		int result = nextInitResult;
		nextInitResult = 0;
		response.onResponse(result, result == 0 ? "init success" : "init failed", null);
	}

	public static void getAnnouncementInfo(Activity activity) {
	}

	public static void setSuspendWindowChangeAccountListener(Activity activity, IResponse<Void> listener) {
		changeAccountListener = listener;
	}

	public static void setSessionInvalidListener(IResponse<Void> listener) {
		sessionInvalidListener = listener;
	}

	public static void login(Activity activity, IResponse<Void> response) {
		int result = nextLoginResult;
		nextLoginResult = 0;
		if (result == 0) {
			loginCount++;
			loginUid = String.valueOf(loginCount);
			loginAccessToken = UUID.randomUUID().toString();
		}
		response.onResponse(result, result == 0 ? "login success" : "login failed", null);
	}

	public static String getLoginUid() {
		return loginUid;
	}

	public static String getLoginAccessToken() {
		return loginAccessToken;
	}

	public static void logout() {
		loginUid = null;
		loginAccessToken = null;
	}

	public static void showFloatView(Activity activity) {
	}

	public static void closeFloatView(Activity activity) {
	}

	public static void pay(Activity activity, PayOrderInfo payOrderInfo, String notifyUrl, IResponse<PayOrderInfo> response) {
		int result = nextPayResult;
		nextPayResult = UNPAID;
		response.onResponse(result, result == 0 ? "paid" : "unpaid", payOrderInfo);
	}

	public static void gameExit(Activity activity, OnGameExitListener listener) {
		listener.onGameExit();
	}
}
