/*
 * Keeps one shared pass-account state per process and drives login, logout, the account center,
 * notices, the floating ball and app or update downloads from it. init loads or creates a device
 * id, restores saved tokens and the auto-login flag, reads version and channel, and posts a device
 * registration; it must run before login, which rejects an empty appId and needs the handler made
 * here. login, openAccountCenter and openNotice each build a JSON parameter object, store a URL in
 * pendingUrl and start MYAccountActivity. onLoginResult fills the account, float, notice, prefix
 * and update fields, then shows an update dialog or finishes login. MainHandler routes messages
 * from the image loader, ball and download service back into the singleton.
 */
package com.torsavo.pass.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.torsavo.pass.common.FloatBall;
import com.torsavo.pass.common.MYDownloadService;
import com.torsavo.pass.common.MYPacker;
import com.torsavo.pass.common.PassUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {

	/**
	 * Base64-encoded constants, readable by other classes in the package and by subclasses through
	 * protected access.
	 */
	protected static final String LOGIN_PREFIX_CODE = "eGlhb3hpOi8vbG9naW4/ZGF0YT0=";
	protected static final String LOGOUT_PREFIX_CODE = "eGlhb3hpOi8vbG9nb3V0";
	protected static final String UPDATE_PREFIX_CODE = "eGlhb3hpOi8vdXBkYXRlP2RhdGE9";
	protected static final String BADGE_PREFIX_CODE = "eGlhb3hpOi8vYmFkZ2U/ZGF0YT0=";
	protected static final String DOWNLOAD_PREFIX_CODE = "eGlhb3hpOi8vZG93bmxvYWQ/ZGF0YT0=";
	protected static final String OPEN_URL_PREFIX_CODE = "eGlhb3hpOi8vb3BlbnVybD9kYXRhPQ==";

	/**
	 * Preference keys under which the device id, the openid-to-token JSON and the auto-login flag
	 * are saved.
	 */
	private final static String DEVICE_ID_KEY = "MY_Account_DeviceID";
	private final static String ACCOUNT_INFOS_KEY = "MY_Account_Infos";
	private final static String AUTO_LOGIN_KEY = "MY_Account_Auto_Login";
	/**
	 * Both URLs are kept Base64-encoded and decoded with PassUtils.base64Decode at use; the login
	 * URL gets the JSON parameter text appended right after decoding.
	 */
	private final static String DEVICE_REGISTER_URL = "aHR0cDovL29wZW4ubW95ZWdhbWUuY29tL1VDZW50ZXIvRGV2aWNlL2luZGV4";
	private final static String LOGIN_PAGE_URL = "aHR0cDovL29wZW4ubW95ZWdhbWUuY29tL2luZGV4LnBocC9VQ2VudGVyL1VzZXIvbG9naW4/ZGF0YT0=";

	
	// 服务端未下发前缀列表时使用的默认值
	private final static String[] DEFAULT_PREFIXES = new String[] {"d2VpeGluOi8v","YWxpcGF5Oi8v","d2VjaGF0Oi8v",
			"YWxpcGF5czovLw==","YWxpcGF5cXI6Ly8=","dXBwYXlzZGs6Ly8=","dXBwYXl3YWxsZXQ6Ly8=","dXBwYXl4MTovLw==",
			"dXBwYXl4MjovLw==","dXBwYXl4MzovLw==","bXFxOi8v","bXFxYXBpOi8v","aXRtcy1hcHBzOi8v","bXFxd3BhOi8v"};

	
	/**
	 * Created lazily by getInstance and then reused for the life of the process.
	 */
	private static AccountManager instance = null;
	private String appId;
	private String deviceId;
	private boolean autoLogin;
	private boolean floatEnabled;
	private boolean floatShown;
	private String floatImageUrl;
	private String floatUrl;
	private boolean noticeEnabled;
	private String noticeUrl;
	private boolean updateAvailable;
	private boolean updateForced;
	private String updateVersion;
	private String updateUrl;
	private String updateDesc;
	private int badgeCount;
	private String appVersion;
	private String channel;
	private MYAccountInfo accountInfo;
	private JSONObject accountsJson;
	private FloatBall floatWindow;
	/**
	 * Set by login, openAccountCenter and openNotice just before each starts MYAccountActivity.
	 */
	protected String pendingUrl;
	protected MYAccountInfo.MYLoginCallback loginCallback;
	private MYAccountInfo.MYLogoutCallback logoutCallback;
	/**
	 * True while the login page is the pending page, false when the account center or a notice is.
	 */
	protected boolean loginFlow;
	private MainHandler handler;
	/**
	 * Null until a login result carries "prefixs"; getPayPrefixes falls back to DEFAULT_PREFIXES
	 * while it is null or empty.
	 */
	private String[] prefixes;
	/**
	 * Titles of app downloads started by downloadApp, used to skip a second download of the same
	 * title; entries leave through handler message 10006.
	 */
	private ArrayList<String> downloadingTitles = new ArrayList<String>();
	
	/**
	 * 获取单例
	 * @return 通行证管理类的单例
	 */
	public static AccountManager getInstance() {
		// The instance is built on the first call; every later call returns that same object.
		if (instance == null) {
			instance = new AccountManager();
		}
		return instance;
	}
	
	/**
	 * 通行证初始化
	 * @param context 上下文
	 * @param id 应用ID
	 */
	public void init(Context context, String id) {
		appId = id;
		// Handler() binds to the calling thread's Looper, so init must run on a thread that has
		// one, normally the main thread.
		handler = new MainHandler();
		deviceId = PassUtils.getPreference(context, DEVICE_ID_KEY);
		// The id is made once and persisted, so a later init reuses the saved value.
		if (deviceId == null || deviceId.isEmpty()) {
			deviceId = UUID.randomUUID().toString();
			PassUtils.savePreference(context, DEVICE_ID_KEY, deviceId);
		}
		// A stored string that is not valid JSON leaves accountsJson null, and the check below
		// replaces it with an empty object.
		String infos = PassUtils.getPreference(context, ACCOUNT_INFOS_KEY);
		if (infos != null && !infos.isEmpty()) {
			try {
				accountsJson = new JSONObject(infos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (accountsJson == null) {
			accountsJson = new JSONObject();
		}
		// Boolean.parseBoolean returns false for null, so on first run auto-login is off.
		autoLogin = Boolean.parseBoolean(PassUtils.getPreference(context, AUTO_LOGIN_KEY));
		try {
			// The integer versionCode becomes a string, for example 12 becomes "12"; it is empty
			// when the package lookup fails.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appVersion = "";
		}
		// "000000" is the default channel handed to MYPacker.
		channel = MYPacker.getChannel(context, "000000");
		registerDevice();
	}
	
	/**
	 * 注册设备
	 */
	private void registerDevice() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("AppID", appId);
		param.put("DeviceID", deviceId);
		param.put("Channel", channel);
		// Both callbacks are empty, so the registration result does not change any state here.
		PassUtils.sendPostRequest(PassUtils.base64Decode(DEVICE_REGISTER_URL), param, "UTF-8", 
				new PassUtils.ResultCallback() {
					@Override
					public void onSuccess(String response) {
						
					}
					
					@Override
					public void onFailure(String errorMsg) {
						
					}
				});
	}
	
	/**
	 * 设置注销回调函数
	 * @param callback 注销回调函数
	 */
	public void setLogoutCallback(MYAccountInfo.MYLogoutCallback callback) {
		logoutCallback = callback;
	}
	
	/**
	 * 开启登录流程
	 * @param callback 登录回调函数
	 */
	public void login(MYAccountInfo.MYLoginCallback callback) {
		// Stored before the checks so the retry button and the failure path both use the same
		// callback.
		loginCallback = callback;
		if (!PassUtils.isNetworkAvailable()) {
			PassUtils.showDialog("提示", "当前网络不可用，请检查网络", "重试", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PassUtils.hideDialog();
					// Retrying re-enters login, which checks the network again and may show the
					// dialog again.
					login(loginCallback);
				}
			}, "取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PassUtils.hideDialog();
				}
			});
			return;
		}
		// An empty appId means init has not run; the callback gets FAIL with null account info.
		if (appId == null || appId.isEmpty()) {
			PassUtils.showToast(PassUtils.getCurrentActivity(), "未初始化通行证，请先初始化");
			loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL, "APPID is NULL, Need Init First", null);
			return;
		}
		loginFlow = true;
		JSONObject param = new JSONObject();
		try {
			param.put("appid", appId);
			param.put("device", deviceId);
			param.put("auto", autoLogin);
			param.put("accounts", accountsJson);
			param.put("version", appVersion);
			param.put("Channel", channel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The JSON text is appended unencoded, e.g. decoded URL followed by
		// {"appid":"a1","device":"…",…}.
		pendingUrl = PassUtils.base64Decode(LOGIN_PAGE_URL) + param.toString();
		PassUtils.getCurrentActivity().startActivity(new Intent(PassUtils.getCurrentActivity(),MYAccountActivity.class));
	}
	
	/**
	 * 执行注销流程
	 */
	public void logout() {
		if (accountInfo == null) {
			PassUtils.showToast(PassUtils.getCurrentActivity(), "用户未登陆，请先登陆");
			// Both paths report through logoutCallback, so setLogoutCallback has to be called
			// before logout.
			logoutCallback.onCallBack(MYAccountInfo.MYLogoutResultType.MY_LOGOUT_RESULT_FAIL, "Account Info is NULL, Need Login First");
			return;
		}
		// Auto-login is turned off and saved, so the next login sends auto=false; stored tokens in
		// accountsJson are kept.
		autoLogin = false;
		PassUtils.savePreference(PassUtils.getCurrentActivity(), AUTO_LOGIN_KEY, autoLogin + "");
		accountInfo = null;
		// Hides the ball unless an update is pending, in which case updateFloat returns early.
		updateFloat(false);
		PassUtils.showToast(PassUtils.getCurrentActivity(), "注销成功");
		logoutCallback.onCallBack(MYAccountInfo.MYLogoutResultType.MY_LOGOUT_RESULT_SUCCESS, "Logout Success");
	}
	
	/**
	 * 进入账号中心
	 */
	public void openAccountCenter() {
		if (!PassUtils.isNetworkAvailable()) {
			PassUtils.showDialog("提示", "当前网络不可用，请检查网络", "重试", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PassUtils.hideDialog();
					openAccountCenter();
				}
			}, "取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PassUtils.hideDialog();
				}
			});
			return;
		}
		// Needs a logged-in user and a float URL from the last login result; otherwise it reports
		// not logged in and hides the ball.
		if (accountInfo == null || accountInfo.userID.isEmpty() || floatUrl == null || floatUrl.isEmpty()) {
			PassUtils.showToast(PassUtils.getCurrentActivity(), "用户未登陆，请先登陆");
			updateFloat(false);
			return;
		}
		loginFlow = false;
		JSONObject param = new JSONObject();
		try {
			param.put("appid", appId);
			param.put("device", deviceId);
			param.put("openid", accountInfo.userID);
			param.put("token", accountInfo.token);
			param.put("username", accountInfo.username);
			param.put("version", appVersion);
			param.put("Channel", channel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The page URL gets "?data=" plus the JSON parameters with openid, token and username.
		pendingUrl = floatUrl + "?data=" + param.toString();
		PassUtils.getCurrentActivity().startActivity(new Intent(PassUtils.getCurrentActivity(),MYAccountActivity.class));
	}
	
	/**
	 * 更新通行证中心悬浮球信息
	 */
	public void updateFloat(boolean shown) {
		// && binds tighter than ||, so this returns when asked to show an already shown ball, or
		// whenever an update is pending; hiding an already hidden ball still runs through.
		if (floatShown == shown && shown || updateAvailable){
			return;
		}
		floatShown = shown;
		// The ball exists only after its image has loaded; the first time, the image is loaded
		// asynchronously and message 10000 builds the ball using floatShown as it is then.
		if (floatEnabled && floatImageUrl != null && !floatImageUrl.isEmpty() && accountInfo != null) {
			if (floatWindow == null) {
				PassUtils.loadImage(floatImageUrl, handler);
			} else {
				floatWindow.setShown(floatShown);
				// The ball is enabled only when badgeCount is above zero, e.g. 3 enables it and 0
				// disables it.
				floatWindow.setBallEnabled(badgeCount > 0);
			}
		} else {
			if (floatWindow != null) {
				floatWindow.setShown(false);
			}
		}
	}
	
	/**
	 * 打开公告
	 */
	private void openNotice() {
		if (!PassUtils.isNetworkAvailable()) {
			PassUtils.showDialog("提示", "当前网络不可用，请检查网络", "重试", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PassUtils.hideDialog();
					openNotice();
				}
			}, "取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PassUtils.hideDialog();
				}
			});
			return;
		}
		// When no notice applies, the ball is shown instead; when a notice opens, the ball is left
		// as it was.
		if (!noticeEnabled || accountInfo == null || accountInfo.userID.isEmpty() || noticeUrl == null || noticeUrl.isEmpty()) {
			updateFloat(true);
			return;
		}
		loginFlow = false;
		JSONObject param = new JSONObject();
		try {
			param.put("appid", appId);
			param.put("device", deviceId);
			param.put("openid", accountInfo.userID);
			param.put("token", accountInfo.token);
			param.put("username", accountInfo.username);
			param.put("version", appVersion);
			param.put("Channel", channel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		pendingUrl = noticeUrl + "?data=" + param.toString();
		PassUtils.getCurrentActivity().startActivity(new Intent(PassUtils.getCurrentActivity(),MYAccountActivity.class));
	}
	
	/**
	 * 处理登陆流程结果信息
	 * @param result 登陆流程结果信息
	 */
	public void onLoginResult(String result) {
		try {
			// On a decoding failure result stays as received.
			result = URLDecoder.decode(result, "UTF-8");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (result == null || result.isEmpty()) {
			PassUtils.showToast(PassUtils.getCurrentActivity(), "登陆失败");
			loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL, "Login Failed, Info is NULL", null);
			return;
		}
		HashMap<String, String> props = PassUtils.parseJsonToMap(result);
		accountInfo = new MYAccountInfo();
		// Keys missing from the result give null fields.
		accountInfo.userID = props.get("openid");
		accountInfo.username = props.get("username");
		accountInfo.token = props.get("token");
		autoLogin = Boolean.parseBoolean(props.get("auto_login"));
		PassUtils.savePreference(PassUtils.getCurrentActivity(), AUTO_LOGIN_KEY, autoLogin + "");
		floatEnabled = Boolean.parseBoolean(props.get("show_float"));
		floatImageUrl = props.get("float_img");
		floatUrl = props.get("float_url");
		noticeEnabled = Boolean.parseBoolean(props.get("show_notice"));
		noticeUrl = props.get("notice_url");
		try {
			// The token is stored under the openid, replacing any earlier token for that id, and
			// the whole map is saved again.
			accountsJson.put(accountInfo.userID, accountInfo.token);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		PassUtils.savePreference(PassUtils.getCurrentActivity(), ACCOUNT_INFOS_KEY, accountsJson.toString());
		// Splits on '|', e.g. "a|b" gives {"a","b"}; a missing key leaves prefixes null.
		prefixes = props.get("prefixs") == null ? null : props.get("prefixs").split("\\|");
		// Reset on each login and set again only when an "update" entry is present.
		updateAvailable = false;
		String info = props.get("update");
		if (info != null && !info.isEmpty()) {
			HashMap<String, String> updateProps = PassUtils.parseJsonToMap(info);
			updateVersion = updateProps.get("version");
			updateUrl = updateProps.get("url");
			updateDesc = updateProps.get("desc");
			updateForced = Boolean.parseBoolean(updateProps.get("forced"));
			updateAvailable = true;
		}
		// "badge" must be present and integer text; Integer.parseInt throws on null or non-numeric
		// input, after the account fields above are already set.
		badgeCount = Integer.parseInt(props.get("badge"));
		// With an update, the success callback waits for the dialog instead of running now.
		if (updateAvailable) {
			showUpdateDialog();
		} else {
			finishLogin();
		}
	}
	
	/**
	 * 显示更新对话框
	 */
	private void showUpdateDialog() {
		// The forced dialog has only the update button, so login is not finished from this dialog.
		if (updateForced) {
			PassUtils.showDialog("版本更新（" + updateVersion + "）", updateDesc, "立即更新", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PassUtils.hideDialog();
					startUpdateDownload();
				}
			});
		} else {
			PassUtils.showDialog("版本更新（" + updateVersion + "）", updateDesc, "立即更新", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PassUtils.hideDialog();
					startUpdateDownload();
				}
			}, "以后再说", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PassUtils.hideDialog();
					finishLogin();
				}
			});
		}
	}
	
	/**
	 * 开启下载更新流程
	 */
	private void startUpdateDownload() {
		// Uses the application context; the URL, title and description go to the download service
		// as extras.
		Intent intent = new Intent(PassUtils.getCurrentActivity().getApplicationContext(), MYDownloadService.class);
		intent.putExtra("MYPass_Url", updateUrl);
		intent.putExtra("MYPass_TITLE", "版本更新（" + updateVersion + "）");
		intent.putExtra("MYPass_CONTENT", updateDesc);
		// The loading indicator stays up until handler message 10003 hides it.
		PassUtils.showLoading(PassUtils.getCurrentActivity());
		// Binding hands the service the shared handler and sets update mode true; startService
		// keeps the service running apart from this binding.
		PassUtils.getCurrentActivity().bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				((MYDownloadService.DownloadBinder) service).getService().setHandler(handler);
				((MYDownloadService.DownloadBinder) service).getService().setUpdateMode(true);
			}
		}, Context.BIND_AUTO_CREATE);
		PassUtils.getCurrentActivity().startService(intent);
	}
	
	/**
	 * 完成登录过程，成功回调
	 */
	private void finishLogin() {
		// Clearing this lets updateFloat stop returning early, so the ball can appear after login.
		updateAvailable = false;
		PassUtils.showToast(PassUtils.getCurrentActivity(), "登陆成功");
		loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_SUCCESS, "Login Success", accountInfo);
		// The notice, or else the ball, follows right after the success callback.
		openNotice();
	}
	
	/**
	 * 下载个别App
	 */
	public void downloadApp(String params) {
		try {
			params = URLDecoder.decode(params, "UTF-8");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (params == null || params.isEmpty()) {
			PassUtils.showToast(PassUtils.getCurrentActivity(), "下载失败");
			return;
		}
		HashMap<String, String> props = PassUtils.parseJsonToMap(params);
		final String title = props.get("name");
		final String content = props.get("desc");
		final String url = props.get("url");
		final String packageName = props.get("package");
		// An already installed package is launched instead of downloaded.
		if (PassUtils.isPackageInstalled(packageName)) {
			PassUtils.launchPackage(packageName);
		} else {
			PassUtils.showToast(PassUtils.getCurrentActivity(), title + "后台下载中，请稍后...");
			// The toast shows for repeat requests too, but a title already in the list starts no
			// second download.
			if (!downloadingTitles.contains(title)) {
				Intent download = new Intent(PassUtils.getCurrentActivity().getApplicationContext(), MYDownloadService.class);
				download.putExtra("MYPass_Url", url);
				download.putExtra("MYPass_TITLE", title);
				download.putExtra("MYPass_CONTENT", content);
				// Same binding as the update download, but with update mode false.
				PassUtils.getCurrentActivity().bindService(download, new ServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName name) {
						
					}
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						((MYDownloadService.DownloadBinder) service).getService().setHandler(handler);
						((MYDownloadService.DownloadBinder) service).getService().setUpdateMode(false);
					}
				}, Context.BIND_AUTO_CREATE);
				PassUtils.getCurrentActivity().startService(download);
				// Added only after the service is started; message 10006 removes it.
				downloadingTitles.add(title);
			}
		}
	}

	/**
	 * 账号更新
	 */
	public void updateAccount(String params) {
		// Ignored while no user is logged in; otherwise replaces id, name and token and saves the
		// token map.
		if (params == null || params.isEmpty() || accountInfo == null) return;
		HashMap<String, String> props = PassUtils.parseJsonToMap(params);
		accountInfo.userID = props.get("openid");
		accountInfo.username = props.get("username");
		accountInfo.token = props.get("token");
		try {
			accountsJson.put(accountInfo.userID, accountInfo.token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PassUtils.savePreference(PassUtils.getCurrentActivity(), ACCOUNT_INFOS_KEY, accountsJson.toString());
	}
	
	/**
	 * 消息数量更新
	 */
	public void updateBadge(String params) {
		// Only applies once the ball has been built and the float is enabled.
		if (params == null || params.isEmpty() || !floatEnabled || floatWindow == null) return;
		HashMap<String, String> props = PassUtils.parseJsonToMap(params);
		badgeCount = Integer.parseInt(props.get("badge"));
		floatWindow.setBallEnabled(badgeCount > 0);
	}
	
	
	/**
	 * 获取用户ID
	 * @return 当前用户ID，未登陆情况下返回应用ID
	 */
	public String getUserId() {
		// Before login, or after logout, this returns the appId.
		return accountInfo == null ? appId : accountInfo.userID;
	}
	
	/**
	 * 获取前缀列表
	 * @return 服务端下发的前缀列表，没有时返回默认列表
	 */
	public String[] getPayPrefixes() {
		// Server prefixes win when at least one is present.
		return prefixes == null || prefixes.length <= 0 ? DEFAULT_PREFIXES : prefixes;
	}
	
	/**
	 * 获取App版本号
	 * @return App版本号
	 */
	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * 移除下载App
	 */
	private void removeDownloading(String appName) {
		// remove(Object) drops only the first matching title.
		if (downloadingTitles.contains(appName)) {
			downloadingTitles.remove(appName);
		}
	}

	/**
	 * Static nested class, so it reaches state through getInstance instead of holding an outer
	 * reference.
	 */
	private static class MainHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 悬浮球图片加载完成
			case 10000:
				Bitmap image = (Bitmap) (msg.obj);
				// The ball is built on the current activity and given the same shared handler.
				getInstance().floatWindow = new FloatBall(PassUtils.getCurrentActivity(), image, getInstance().handler);
				getInstance().floatWindow.setShown(getInstance().floatShown);
				getInstance().floatWindow.setBallEnabled(getInstance().badgeCount > 0);
				break;
			// 打开账号中心
			case 10001:
				getInstance().openAccountCenter();
				break;
			// 更新加载提示文字
			case 10002:
				String name = (String) msg.obj;
				PassUtils.updateLoadingText(name);
				break;
			// 更新包下载完成，安装
			case 10003:
				PassUtils.hideLoading();
				final File apk = (File) msg.obj;
				// The dialog stays open so the user can retry the install; cancel closes it and
				// shows the update dialog again.
				PassUtils.showDialog("安装更新", "如未安装成功，请重试", "重试", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PassUtils.installApk(PassUtils.getCurrentActivity(), apk);
					}
				}, "取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PassUtils.hideDialog();
						getInstance().showUpdateDialog();
					}
				});
				// The first install attempt starts at once, with the dialog behind it.
				PassUtils.installApk(PassUtils.getCurrentActivity(), apk);
				break;
			// 提示信息
			case 10004:
				String result = (String) msg.obj;
				PassUtils.showToast(PassUtils.getCurrentActivity(), result);
				break;
			// 安装下载的App
			case 10005:
				File file = (File) msg.obj;
				PassUtils.installApk(PassUtils.getCurrentActivity(), file);
				break;
			// 移出下载中列表
			case 10006:
				// The download title in the message removes the matching entry so that app can be
				// downloaded again.
				String title = (String) msg.obj;
				getInstance().removeDownloading(title);
				break;
			}
		}
	}
}
