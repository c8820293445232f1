/*
 * Holds the fields of one order passed to OrderManager.startPay, the three possible outcomes, and
 * the callback through which OrderManager and MYOrderActivity report the result.
 */
package com.torsavo.pass.order;

public class MYOrderInfo {

    public int quantity;

    public float productPrice;

    public String productName;

    public String extData;

    public String notifyUrl;

    public String cpOrderID;

    public String cpUserID;

    public String cpProductID;

    public enum MYOrderResultType {
        MY_ORDER_RESULT_SUCCESS, 	// 下单成功
        MY_ORDER_RESULT_FAIL,	    // 下单失败
        MY_ORDER_RESULT_CANCEL// 下单取消
    }

    public interface MYOrderCallback {
        void onCallBack(MYOrderResultType type, String msg, MYOrderInfo info);
    }
}
