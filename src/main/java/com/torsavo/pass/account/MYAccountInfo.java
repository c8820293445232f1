/*
 * Holds a MYPass account's user ID, name and token, and defines the result enums and the callback
 * interfaces through which login and logout outcomes are delivered along with a message.
 */
package com.torsavo.pass.account;

public class MYAccountInfo {

    public String userID;

    public String username;

    public String token;

    public enum MYLoginResultType {
        MY_LOGIN_RESULT_SUCCESS,    // 登陆成功
        MY_LOGIN_RESULT_FAIL        // 登陆失败
    }

    public enum MYLogoutResultType {
        MY_LOGOUT_RESULT_SUCCESS,   // 注销成功
        MY_LOGOUT_RESULT_FAIL       // 注销失败
    }

    public interface MYLoginCallback {
        void onCallBack(MYLoginResultType type, String msg, MYAccountInfo info);
    }

    public interface MYLogoutCallback {
        void onCallBack(MYLogoutResultType type, String msg);
    }
}
