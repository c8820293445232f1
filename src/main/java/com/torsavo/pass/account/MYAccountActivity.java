/*
 * Full-screen activity that hosts the account web pages. It builds a title bar and a
 * JavaScript-enabled WebView in code, loads the URL the account manager left in pendingUrl, and
 * intercepts navigation. URLs matching payment prefixes, or special prefixes decoded from
 * AccountManager constants, become external intents or calls back into the account manager (login
 * result, logout, account and badge updates, download) instead of being loaded. Cancelling,
 * backing out of the first page or a main-frame error finishes the activity, and during a login
 * flow each of these reports failure to the login callback.
 */
package com.torsavo.pass.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavo.pass.common.PassUtils;

public class MYAccountActivity extends Activity {

    private WebView webView;
    private TextView titleView;

    /**
     * Returning true stops the WebView from loading the URL; false, given only when no prefix
     * matches, lets it load normally. Prefixes are tested in order, so a URL matching a payment
     * prefix never reaches the special-prefix checks.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Payment URLs go to whatever external app handles them. If none resolves,
            // startActivity throws and a toast asks the user to install one, so the activity does
            // not crash.
            if (PassUtils.startsWithAny(url, AccountManager.getInstance().getPayPrefixes())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                    PassUtils.showToast(PassUtils.getCurrentActivity(), "未安装相关应用，请先安装");
                }
            } else if (url.startsWith(PassUtils.base64Decode(AccountManager.LOGIN_PREFIX_CODE))) {
                // The payload is the URL with the decoded prefix text removed, passed unchanged to
                // the account manager; the activity then closes because login has ended.
                String login_result_info = url.replace(PassUtils.base64Decode(AccountManager.LOGIN_PREFIX_CODE), "");
                AccountManager.getInstance().onLoginResult(login_result_info);
                MYAccountActivity.this.finish();
            } else if (url.startsWith(PassUtils.base64Decode(AccountManager.LOGOUT_PREFIX_CODE))) {
                AccountManager.getInstance().logout();
                MYAccountActivity.this.finish();
            } else if (url.startsWith(PassUtils.base64Decode(AccountManager.UPDATE_PREFIX_CODE))) {
                String updateData = url.replace(PassUtils.base64Decode(AccountManager.UPDATE_PREFIX_CODE), "");
                // Update, badge and download messages leave the activity open, so the page stays
                // visible after the manager handles the data.
                AccountManager.getInstance().updateAccount(updateData);
            } else if (url.startsWith(PassUtils.base64Decode(AccountManager.BADGE_PREFIX_CODE))) {
                String badgeData = url.replace(PassUtils.base64Decode(AccountManager.BADGE_PREFIX_CODE), "");
                AccountManager.getInstance().updateBadge(badgeData);
            } else if (url.startsWith(PassUtils.base64Decode(AccountManager.DOWNLOAD_PREFIX_CODE))) {
                String downloadData = url.replace(PassUtils.base64Decode(AccountManager.DOWNLOAD_PREFIX_CODE), "");
                AccountManager.getInstance().downloadApp(downloadData);
            } else if (url.startsWith(PassUtils.base64Decode(AccountManager.OPEN_URL_PREFIX_CODE))) {
                // Opens the rest of the URL outside the WebView, with the same not-installed toast
                // on failure.
                String openUrl = url.replace(PassUtils.base64Decode(AccountManager.OPEN_URL_PREFIX_CODE), "");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl)));
                } catch (Exception e) {
                    e.printStackTrace();
                    PassUtils.showToast(PassUtils.getCurrentActivity(), "未安装相关应用，请先安装");
                }
            } else {
                return false;
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Every finished page, including later in-page navigations, goes through
            // setLoading(true), which passes false to updateFloat and hides the loading indicator.
            setLoading(true);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a failure of the main page aborts; errors for images, scripts or frames inside
            // the page are ignored.
            if (request.isForMainFrame()) {
                onLoginNetworkError();
            }
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The page's own title replaces the default title text as soon as the WebView reports
            // it.
            titleView.setText(title);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);

        // Sizes scale with scaledDensity. At 2.0 the bar is 80 px tall, the margins are 4 px and
        // the text size value is 12.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final int titleHeight = (int) (40 * displayMetrics.scaledDensity);
        final int padding = (int) (2 * displayMetrics.scaledDensity);
        final float textSize = (6 * displayMetrics.scaledDensity);
        RelativeLayout titleBar = new RelativeLayout(this);
        TextView go_back_or_cancel = new TextView(this);
        go_back_or_cancel.setText("＜");
        go_back_or_cancel.setTextSize(textSize);
        go_back_or_cancel.setGravity(Gravity.CENTER);
        go_back_or_cancel.setTextColor(Color.BLACK);
        go_back_or_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackOrCancel();
            }
        });
        // The back arrow is a square, titleHeight wide, at the left edge of the bar.
        RelativeLayout.LayoutParams back_or_cancel_param = new RelativeLayout.LayoutParams(titleHeight, RelativeLayout.LayoutParams.MATCH_PARENT);
        back_or_cancel_param.leftMargin = padding;
        back_or_cancel_param.topMargin = padding;
        back_or_cancel_param.bottomMargin = padding;
        titleBar.addView(go_back_or_cancel, back_or_cancel_param);
        titleView = new TextView(this);
        titleView.setText("用户中心");
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(textSize);
        // The title fills the whole bar, so its centred text stays centred on screen whatever the
        // side buttons take up.
        RelativeLayout.LayoutParams titleViewParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        titleBar.addView(titleView, titleViewParam);
        TextView cancelLogin = new TextView(this);
        cancelLogin.setText("✕");
        cancelLogin.setGravity(Gravity.CENTER);
        cancelLogin.setTextColor(Color.BLACK);
        cancelLogin.setTextSize(textSize);
        cancelLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelLogin();
            }
        });
        RelativeLayout.LayoutParams cancelLoginLp = new RelativeLayout.LayoutParams(titleHeight, RelativeLayout.LayoutParams.MATCH_PARENT);
        cancelLoginLp.rightMargin = padding;
        cancelLoginLp.topMargin = padding;
        cancelLoginLp.bottomMargin = padding;
        // ALIGN_PARENT_RIGHT pins the close button to the right edge, mirroring the back arrow on
        // the left.
        cancelLoginLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleBar.addView(cancelLogin, cancelLoginLp);
        LinearLayout.LayoutParams titleBarLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleHeight);
        titleBar.setBackgroundColor(Color.WHITE);
        rootView.addView(titleBar, titleBarLP);

        webView = new WebView(this);
        // pendingUrl must be set on the account manager before this activity starts, because it is
        // read only once, here.
        webView.loadUrl(AccountManager.getInstance().pendingUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rootView.addView(webView, webParams);
        setContentView(rootView);

        // Shows the loading indicator until onPageFinished or a main-frame error hides it.
        setLoading(false);
    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same path as the on-screen back arrow.
        goBackOrCancel();
    }

    /**
     * Shared exit for the close button and for backing out of the first page. Failure is reported
     * only when loginFlow is set, which relies on loginCallback being non-null then.
     * updateFloat(true) runs either way before finishing.
     */
    public void cancelLogin() {
        webView.stopLoading();
        if (AccountManager.getInstance().loginFlow) {
            PassUtils.showToast(PassUtils.getCurrentActivity(), "取消登陆");
            AccountManager.getInstance().loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL, "Login Cancel", null);
        }
        AccountManager.getInstance().updateFloat(true);
        finish();
    }

    public void goBackOrCancel() {
        // Goes back through the WebView history first; only when there is no earlier page does
        // back close the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            cancelLogin();
        }
    }

    /**
     * isStop true means loading has ended. The only callers here are onCreate, which passes false,
     * and onPageFinished, which passes true.
     */
    public void setLoading(boolean isStop) {
        if (isStop) {
            AccountManager.getInstance().updateFloat(false);
            PassUtils.hideLoading();
        } else {
            PassUtils.showLoading(this);
        }
    }

    /**
     * Same exit as cancelLogin but with a network-failure message, and it hides the loading
     * indicator itself before finishing.
     */
    public void onLoginNetworkError() {
        PassUtils.hideLoading();
        if (AccountManager.getInstance().loginFlow) {
            PassUtils.showToast(PassUtils.getCurrentActivity(), "登陆失败，请检查网络");
            AccountManager.getInstance().loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL, "NetworkConnect Error! Login Failed", null);
        }
        AccountManager.getInstance().updateFloat(true);
        finish();
    }

}
