/*
 * Static entry points a host app calls to reach the account and order singletons. initPass sets up
 * activity tracking and hands the app id to both managers. The other methods forward login,
 * logout, user center, payment and floating-view requests to those managers, and the lifecycle
 * hooks pass true on resume and false on pause to the account manager's float update.
 */
package com.torsavo.pass;

import android.app.Application;

import com.torsavo.pass.account.AccountManager;
import com.torsavo.pass.account.MYAccountInfo;
import com.torsavo.pass.common.PassUtils;
import com.torsavo.pass.order.MYOrderInfo;
import com.torsavo.pass.order.OrderManager;

public class MYPass {

    /**
     * Call this once before the others, because it is the only place here where the app id reaches
     * either manager.
     */
    public static void initPass(Application application, String appId) {
        PassUtils.registerActivityTracker(application);
        AccountManager.getInstance().init(application, appId);
        OrderManager.getInstance().setAppId(appId);
    }

    public static void setLogoutCallback(MYAccountInfo.MYLogoutCallback logoutCallback) {
        AccountManager.getInstance().setLogoutCallback(logoutCallback);
    }

    public static void toLogin(MYAccountInfo.MYLoginCallback loginCallback) {
        AccountManager.getInstance().login(loginCallback);
    }

    public static void toLogout() {
        AccountManager.getInstance().logout();
    }

    public static void showUserCenter() {
        AccountManager.getInstance().openAccountCenter();
    }

    public static void toOrder(MYOrderInfo myOrderInfo, MYOrderInfo.MYOrderCallback orderCallback) {
        OrderManager.getInstance().startPay(myOrderInfo, orderCallback);
    }

    public static void onResume() {
        AccountManager.getInstance().updateFloat(true);
    }

    public static void onPause() {
        AccountManager.getInstance().updateFloat(false);
    }

}
