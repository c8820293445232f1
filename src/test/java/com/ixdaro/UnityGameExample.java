/*
 * Runs one whole session against the Baidu channel, from init to quit, and prints each step and
 * every callback, so the output reads as a transcript. Nothing is asserted; only an exception can
 * make it fail.
 */
package com.ixdaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torsavo.pass.order.MYOrderActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the Unity game's part: Robolectric starts MainApplication from the manifest, and the game
 * drives the channel as it would from C#. Run it with: mvn -B test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	/**
	 * Prints each result instead of recording it.
	 */
	private static SDKCallback printer(final String name) {
		return new SDKCallback() {
			@Override
			public void invokeWithMsg(int code, String msg) {
				System.out.println(name + " callback: code " + code + ", " + msg);
			}
		};
	}

	/**
	 * ext is spliced in as raw JSON, so Order_Ext is a nested object here, not the string value
	 * that SDKManagerImplTest sends.
	 */
	private static String order(String id, String ext) {
		return "{\"CpOrder_Id\":\"" + id + "\",\"Product_Id\":\"gem60\",\"Open_Id\":\"player-1\",\"Product_Name\":\"60 Gems\","
				+ "\"Product_Price\":\"6\",\"Product_Count\":\"1\",\"Order_Ext\":" + ext + "}";
	}

	@Test
	public void playTheGame() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		SDKManagerImpl sdk = new SDKManagerImpl();
		sdk.setUserCallback(printer("user"));
		sdk.setOrderCallback(printer("order"));
		System.out.println("channel " + sdk.getChannelID() + " " + sdk.getChannelName());

		System.out.println("> init");
		// init is called directly with no onDone, and login below calls it again.
		sdk.init(null);
		System.out.println("> login");
		sdk.login();
		System.out.println("is logined: " + sdk.isLogined());

		System.out.println("> order through MYPass");
		sdk.order(order("cp-1", "{\"IsXiaoXi\":true,\"XiaoXiNotifyUrl\":\"http://127.0.0.1/notify\"}"));
		Intent cashier = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("opened " + cashier.getComponent().getShortClassName() + "; the player closes it");
		// Backing out of the cashier stands for the player closing it without paying; whatever
		// order callback follows is printed.
		Robolectric.buildActivity(MYOrderActivity.class, cashier).setup().get().onBackPressed();

		System.out.println("> order through Baidu");
		sdk.order(order("cp-2", "{}"));

		System.out.println("> logout");
		sdk.requestLogout();
		System.out.println("> quit");
		sdk.quit();
		// quit finishes the game activity after Baidu's exit, so this prints true.
		System.out.println("activity finishing: " + activity.isFinishing());
	}
}
