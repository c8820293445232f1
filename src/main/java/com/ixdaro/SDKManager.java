package com.ixdaro;

import java.util.ArrayList;

/**
 * What the Unity game calls on a channel: one public method for each operation in supportMethod.
 * Each channel fills in the do* steps.
 */
public abstract class SDKManager {

	protected ArrayList<String> supportMethod = new ArrayList<String>();
	protected boolean inited = false;
	protected boolean logined = false;
	/**
	 * userCallback must be set before login or logout, because these paths call it without a null
	 * check.
	 */
	protected SDKCallback userCallback;
	protected SDKCallback orderCallback;

	public abstract String getChannelID();

	public abstract String getChannelName();

	/**
	 * Starts the channel's SDK; onDone runs once InitSuccess or InitFailed has been sent.
	 */
	public abstract void init(Runnable onDone);

	protected abstract void doLogin();

	protected abstract void doLogout();

	protected abstract void doOrder(String orderInfoStr);

	protected abstract void doQuit();

	public void setUserCallback(SDKCallback callback) {
		userCallback = callback;
	}

	public void setOrderCallback(SDKCallback callback) {
		orderCallback = callback;
	}

	public boolean isSupportMethod(String method) {
		return supportMethod.contains(method);
	}

	public boolean isLogined() {
		return logined;
	}

	public void login() {
		// Each login runs init first. A failed init is answered here with LoginFailed, so the game
		// gets InitFailed and then LoginFailed, and the next login tries init again.
		init(new Runnable() {
			@Override
			public void run() {
				if (inited) {
					doLogin();
				} else {
					userCallback.invokeWithMsg(SDKCallback.UserResultCode.LoginFailed, "Init failed!");
				}
			}
		});
	}

	/**
	 * The game's logout; logout() is the step that each channel's doLogout ends with.
	 */
	public void requestLogout() {
		doLogout();
	}

	public void order(String orderInfoStr) {
		doOrder(orderInfoStr);
	}

	public void quit() {
		doQuit();
	}

	/**
	 * logined is cleared before the game is told, so a callback that asks isLogined already sees
	 * false.
	 */
	protected void logout() {
		logined = false;
		userCallback.invokeWithMsg(SDKCallback.UserResultCode.LogoutSuccess, "Logout success!");
	}

	/**
	 * The channel ended the session by itself (account switched, session expired).
	 */
	protected void onLogout() {
		logout();
	}
}
