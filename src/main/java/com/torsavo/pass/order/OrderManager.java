/*
 * Starts a payment. The order and callback are stored in a singleton created on first use, the
 * payment URL is built, and MYOrderActivity is opened; that activity reads payUrl, orderInfo and
 * callback back from the same instance. setAppId must be called first, otherwise startPay reports
 * FAIL at once. With no network, a dialog offers a retry that runs startPay again with the stored
 * order.
 */
package com.torsavo.pass.order;

import android.content.Intent;
import android.view.View;

import com.torsavo.pass.account.AccountManager;
import com.torsavo.pass.common.PassUtils;

public class OrderManager {

    protected MYOrderInfo orderInfo;
    private static OrderManager instance = null;
    protected MYOrderInfo.MYOrderCallback callback;
    private String appId;
    protected String payUrl;
    /**
     * MYOrderActivity decodes this and matches it as the prefix of result URLs.
     */
    protected final static String PAY_PREFIX_CODE = "eGlhb3hpcGF5Oi8v";
    private final static String ORDER_URL_TEMPLATE_CODE = "aHR0cDovL29wZW4ubW95ZWdhbWUuY29tL2luZGV4LnBocC9VQ2VudGVyL1BheS9wYXkuaHRtbD9hcHBfaWQ9JXMmb3Blbl9pZD0lcyZvcmRlcl9pZD0lcyZjcF91c2VyX2lkPSVzJnByb2R1Y3RfaWQ9JXMmcHJvZHVjdF9uYW1lPSVzJnF1YW50aXR5PSVkJnByaWNlPSVmJmV4dD0lcyZub3RpZnlfdXJsPSVzJnJldHVybl91cmw9JXMmdmVyc2lvbj0lcw==";
    private final static String RESULT_URL_CODE = "aHR0cDovL3hjZW50ZXIueGlhb3hpZ2FtZS5jb20vaW5kZXgucGhwL1VDZW50ZXIvUGF5L3hpYW94aXNka19wYXlfcmVzdWx0Lmh0bWw=";

    public static OrderManager getInstance() {
        if (instance == null) {
            instance = new OrderManager();
        }
        return instance;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void startPay(MYOrderInfo orderInfo, MYOrderInfo.MYOrderCallback callback) {
        this.orderInfo = orderInfo;
        this.callback = callback;
        // The order and callback are already stored in the fields, so Retry runs startPay again
        // with them. Cancel only closes the dialog and does not call the callback.
        if (!PassUtils.isNetworkAvailable()) {
            PassUtils.showDialog("提示", "当前网络不可用，请检查网络", "重试", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PassUtils.hideDialog();
                    OrderManager.this.startPay(OrderManager.this.orderInfo, OrderManager.this.callback);
                }
            }, "取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PassUtils.hideDialog();
                }
            });
        } else {
            // A null or empty app id fails at once through the callback, before any URL is built.
            if (appId == null || appId.isEmpty()) {
                PassUtils.showToast(PassUtils.getCurrentActivity(), "未初始化通行证，请先初始化");
                this.callback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL, "APPID is NULL, Need Init First", this.orderInfo);
            } else {
                // Formats the decoded template with twelve arguments: the app id, the account's
                // user id, the order fields, the decoded result URL and the app version.
                payUrl = String.format(PassUtils.base64Decode(ORDER_URL_TEMPLATE_CODE), appId, AccountManager.getInstance().getUserId(), this.orderInfo.cpOrderID, this.orderInfo.cpUserID, this.orderInfo.cpProductID, this.orderInfo.productName, this.orderInfo.quantity, this.orderInfo.productPrice, orderInfo.extData, orderInfo.notifyUrl, PassUtils.base64Decode(RESULT_URL_CODE), AccountManager.getInstance().getAppVersion());
                // Started from the current activity; the new activity reads payUrl from this
                // instance.
                PassUtils.getCurrentActivity().startActivity(new Intent(PassUtils.getCurrentActivity(), MYOrderActivity.class));
            }
        }
    }
}
