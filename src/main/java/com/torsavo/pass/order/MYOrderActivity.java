/*
 * Shows the payment page in a WebView under a title bar built in code, and reports the outcome to
 * the callback stored in OrderManager. onCreate loads OrderManager's payUrl and shows a loading
 * indicator, which onPageFinished hides. URLs matching AccountManager's pay prefixes go to outside
 * apps through ACTION_VIEW. URLs starting with the decoded PAY_PREFIX_CODE count as the result
 * page, read as success, cancel or failure from their text. Every ending path (result URL,
 * main-frame error, close button, back with no history) calls the callback, calls
 * updateFloat(true) and finishes the activity.
 */
package com.torsavo.pass.order;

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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavo.pass.account.AccountManager;
import com.torsavo.pass.common.PassUtils;

// 展示WEBVIEW的活动
public class MYOrderActivity extends Activity {

    private WebView webView;
    /**
     * Its text is replaced by each page title reported through onReceivedTitle.
     */
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes scale with scaledDensity. At density 3 the bar and its buttons are 120 pixels,
        // margins are 6, and the text size passed is 18.
        int titleWidth = (int) (40 * dm.scaledDensity);
        int titleMargin = (int) (2 * dm.scaledDensity);
        float titleSize = 6 * dm.scaledDensity;

        // 标题栏，含有返回按钮
        RelativeLayout titleLay = new RelativeLayout(this);
        TextView backView = new TextView(this);
        backView.setText("＜");
        backView.setTextSize(titleSize);
        backView.setGravity(Gravity.CENTER);
        backView.setTextColor(Color.BLACK);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackOrCancel();
            }
        });
        RelativeLayout.LayoutParams backLp = new RelativeLayout.LayoutParams(titleWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        backLp.leftMargin = titleMargin;
        backLp.topMargin = titleMargin;
        backLp.bottomMargin = titleMargin;
        titleLay.addView(backView, backLp);

        titleView = new TextView(this);
        titleView.setText("收银台");
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(titleSize);
        // The title fills the whole bar and is added first, so the back and close views added
        // after it sit on top at either end.
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        titleLay.addView(titleView, titleLp);

        TextView cancelButton = new TextView(this);
        cancelButton.setText("✕");
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setTextSize(titleSize);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelOrder();
            }
        });
        RelativeLayout.LayoutParams cancelLp = new RelativeLayout.LayoutParams(titleWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        cancelLp.rightMargin = titleMargin;
        cancelLp.topMargin = titleMargin;
        cancelLp.bottomMargin = titleMargin;
        // Pins the close button to the right; the back button has no rule, so it stays at the
        // left.
        cancelLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleLay.addView(cancelButton, cancelLp);

        // The bar height is titleWidth, so both buttons come out square.
        LinearLayout.LayoutParams titleLayLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleWidth);
        titleLay.setBackgroundColor(Color.WHITE);
        lay.addView(titleLay, titleLayLp);
        webView = new WebView(this);
        // payUrl is built by OrderManager.startPay just before this activity is started.
        webView.loadUrl(OrderManager.getInstance().payUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        LinearLayout.LayoutParams webLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lay.addView(webView, webLp);
        setContentView(lay);
        // Shows the loading indicator; onPageFinished hides it.
        setLoading(false);
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        goBackOrCancel();
    }

    // 传入true时隐藏加载框，传入false时显示加载框
    public void setLoading(boolean isStop) {
        if (isStop) {
            PassUtils.hideLoading();
            AccountManager.getInstance().updateFloat(false);
        } else {
            PassUtils.showLoading(this);
        }
    }

    // WEBVIEW加载相关回调
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Hands app-scheme links to outside apps. If no app can open one, the exception path
            // shows a toast and the page stays where it is.
            if (PassUtils.startsWithAny(url, AccountManager.getInstance().getPayPrefixes())) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MYOrderActivity.this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    PassUtils.showToast(PassUtils.getCurrentActivity(), "未安装相关应用，请先安装");
                }
            } else if (url.startsWith(PassUtils.base64Decode(OrderManager.PAY_PREFIX_CODE))) {
                if (url.contains("success")) {
                    PassUtils.showToast(PassUtils.getCurrentActivity(), "下单成功");
                    OrderManager.getInstance().callback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_SUCCESS, "Order Success", OrderManager.getInstance().orderInfo);
                } else if (url.contains("cancel")) {
                    PassUtils.showToast(PassUtils.getCurrentActivity(), "下单取消");
                    OrderManager.getInstance().callback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_CANCEL, "Order Cancel", OrderManager.getInstance().orderInfo);
                } else {
                    PassUtils.showToast(PassUtils.getCurrentActivity(), "下单失败");
                    OrderManager.getInstance().callback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL, "Order Failed", OrderManager.getInstance().orderInfo);
                }
                AccountManager.getInstance().updateFloat(true);
                MYOrderActivity.this.finish();
            } else {
                // Ordinary URLs return false so the WebView loads them itself. The two handled
                // branches fall through to return true.
                return false;
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs for every finished page, so the indicator is hidden once the first page has
            // loaded.
            setLoading(true);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Errors on subresources such as images are ignored; only a failed main page ends the
            // order.
            if (request.isForMainFrame()) {
                onNetworkError();
            }
        }
    };

    // 网络错误的时候
    public void onNetworkError() {
        PassUtils.hideLoading();
        PassUtils.showToast(PassUtils.getCurrentActivity(), "下单失败，请检查网络");
        OrderManager.getInstance().callback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL, "NetworkConnect Error! Order Failed", OrderManager.getInstance().orderInfo);
        AccountManager.getInstance().updateFloat(true);
        finish();
    }

    // 取消订单
    public void cancelOrder() {
        // Reports CANCEL even though the payment may already have gone through, as the toast
        // warns. Loading is stopped first.
        webView.stopLoading();
        PassUtils.showToast(PassUtils.getCurrentActivity(), "下单取消，如成功却未到账请联系客服");
        OrderManager.getInstance().callback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_CANCEL, "Order Cancel", OrderManager.getInstance().orderInfo);
        finish();
        AccountManager.getInstance().updateFloat(true);
    }

    // 后退按钮或者取消
    public void goBackOrCancel() {
        // Back steps through the WebView history first and cancels the order only from the first
        // page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            cancelOrder();
        }
    }

    /**
     * Only the title callback does anything; progress updates are ignored.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onReceivedTitle(WebView view, String webTitle) {
            titleView.setText(webTitle);
        }
    };
}
