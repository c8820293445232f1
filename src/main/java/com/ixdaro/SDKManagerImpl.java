/*
 * Connects an SDKManager base to the Baidu game SDK and to MYPass, the two payment paths. The base
 * class, not shown, appears to call the do* hooks, and results go back through the shared
 * userCallback and orderCallback objects. init must succeed before the other calls, because it
 * sets the inited flag and registers the account-switch and session-expiry listeners that drive
 * onLogout. Order routing reads a JSON flag from the order's Order_Ext field to pick MYPass or
 * Baidu payment. Every SDK call uses UnityPlayer.currentActivity as its host activity.
 */
package com.ixdaro;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.gamesdk.IResponse;
import com.baidu.gamesdk.OnGameExitListener;
import com.baidu.platformsdk.PayOrderInfo;
import com.torsavo.pass.MYPass;
import com.torsavo.pass.order.MYOrderInfo;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKManagerImpl extends SDKManager {

	/**
	 * Sent as the "channel" value in the login result map, and also returned by getChannelID.
	 */
	protected final static String CHANNEL_ID = "110000";
	protected final static String CHANNEL_NAME = "百度";
	protected final static String CHANNEL_SDK = "Baidu";

	protected final static int APPID = 0;
	protected final static String APPKEY = "YOUR_APP_KEY";
	
	public SDKManagerImpl() {
		super();
		
		// Lists the method names this channel supports, replacing any list the base constructor
		// set.
		supportMethod = new ArrayList<String>();
		supportMethod.add("IsLogined");
		supportMethod.add("Login");
		supportMethod.add("Logout");
		supportMethod.add("Order");
		supportMethod.add("Quit");
	}
	
	@Override
	public String getChannelID() {
		return CHANNEL_ID;
	}

	@Override
	public String getChannelName() {
		return CHANNEL_NAME;
	}
	
	@Override
	public void init(final Runnable onDone) {
		// Once inited is true, the Baidu setup is skipped and only onDone is posted to the UI
		// thread.
		if (inited == false) {
			// The SDK is set up on the UI thread, so init returns before the result is known.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BDGameSDKSetting mBDGameSDKSetting = new BDGameSDKSetting();
					mBDGameSDKSetting.setAppID(APPID);
					mBDGameSDKSetting.setAppKey(APPKEY);
					mBDGameSDKSetting.setDomain(BDGameSDKSetting.Domain.RELEASE);
					mBDGameSDKSetting.setOrientation(BDGameSDKSetting.Orientation.LANDSCAPE);
					
					BDGameSDK.init(UnityPlayer.currentActivity, mBDGameSDKSetting, new IResponse<Void>() {
				        @Override
				        public void onResponse(int resultCode, String resultDesc, Void extraData) {
				            switch(resultCode) {
				            case 0:
				            	// inited is set only on code 0, so after a failed init the next
				            	// init call tries again.
				            	SDKManagerImpl.this.inited = true;

				            	// 初始化完成后，拉公告
				    			BDGameSDK.getAnnouncementInfo(UnityPlayer.currentActivity);
				    			
				            	SDKManagerImpl.this.userCallback.invokeWithMsg(SDKCallback.UserResultCode.InitSuccess, "Init success!");
				                
				                // 设置悬浮窗切换帐号回调接口
				    			BDGameSDK.setSuspendWindowChangeAccountListener(UnityPlayer.currentActivity, new IResponse<Void>() {
				    		        @Override
				    		        public void onResponse(int resultCode, String resultDesc, Void extraData) {
				    		            // Codes -21 and 0 both end the game session through
				    		            // onLogout. Code -20 and any other code are ignored.
				    		            switch(resultCode) {
				    		            case -21: 
				    		            	SDKManagerImpl.this.onLogout();
				    		                break;
				    		            case -20:
				    		            	break;
				    		            // 点击切换帐号
				    		            case 0:			    		            	
				    		            	SDKManagerImpl.this.onLogout();

				    		            	break;
				    		            }
				    		        }
				    		    });
				    			
				    			// 设置token过期监听
				    		    BDGameSDK.setSessionInvalidListener(new IResponse<Void>() {
				    		        @Override
				    		        public void onResponse(int resultCode, String resultDesc, Void extraData) {
				    		            // Only code 0, the session-invalid case, logs the user
				    		            // out. Every other code is ignored.
				    		            switch(resultCode) {				    		            
				    		            // session失效
				    		            case 0: 
				    		            	SDKManagerImpl.this.onLogout();

				    		            	break;
				    		            default:
				    		            	break;
				    		            }		
				    		        }
				    		    });
				                
				                break;
				            default:
				            	SDKManagerImpl.this.userCallback.invokeWithMsg(SDKCallback.UserResultCode.InitFailed, "Init failed!");
				            	break;
				            }
				            
				            // onDone runs after both success and failure, so callers must check
				            // the callback result to know whether init worked.
				            if (onDone != null) {
				            	onDone.run();
				            }
				        }
				    });
				}
			});
		} else  {
			if (onDone != null) {
				UnityPlayer.currentActivity.runOnUiThread(onDone);
			}
		}
	}
	
	@Override
	protected void doLogin() {
		BDGameSDK.login(UnityPlayer.currentActivity, new IResponse<Void>() {
	        @Override
	        public void onResponse(int resultCode, String resultDesc, Void extraData) {
	            // On code 0 the uid and access token are read from the SDK after login, packed
	            // with the channel fields, and serialised by SDKUtil.mapToStr for the caller.
	            switch(resultCode) {
	            case 0:
	            	HashMap<String, String> map = new HashMap<String, String>();
					map.put("channel", CHANNEL_ID );
					map.put("user_sdk", CHANNEL_SDK );
					map.put("token", BDGameSDK.getLoginAccessToken());
					map.put("uid", BDGameSDK.getLoginUid());
					
					// logined is set before the success callback runs, so a handler that checks
					// the login state sees true.
					SDKManagerImpl.this.logined = true;
	            	SDKManagerImpl.this.userCallback.invokeWithMsg(SDKCallback.UserResultCode.LoginSuccess, SDKUtil.mapToStr(map));
				    BDGameSDK.showFloatView( UnityPlayer.currentActivity );
					
			    	break;
	            default:
	            	SDKManagerImpl.this.userCallback.invokeWithMsg(SDKCallback.UserResultCode.LoginFailed, "Login error code = " + resultCode + "!");
	                break;
	            }
	        }
	    });
	}
	
	@Override
	protected void doLogout() {
		// The Baidu session and floating view are closed before the base logout() updates local
		// state.
		BDGameSDK.logout();
		BDGameSDK.closeFloatView( UnityPlayer.currentActivity );
		logout();
	}

	@Override
	protected void doOrder(String orderInfoStr) {
		HashMap<String, String> orderInfo = SDKUtil.strToMap(orderInfoStr);
		String sext = orderInfo.get("Order_Ext");
		
		boolean isXiaoXiPay = false;
		// If Order_Ext is not valid JSON or has no boolean IsXiaoXi, the exception is only printed
		// and isXiaoXiPay stays false, so the order falls back to Baidu payment.
		try {
			JSONObject osext = new JSONObject( sext );
			isXiaoXiPay = osext.getBoolean( "IsXiaoXi" );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if ( isXiaoXiPay ) {
			// 使用 MYPass 支付
			doXiaoxiPay( orderInfoStr );
		} else {
			// 使用百度的支付
			doBDPay( orderInfoStr );
		}
	}
	
	/**
	 * Parses the order string again instead of sharing the map from doOrder. A missing
	 * XiaoXiNotifyUrl reports OrderFailed and returns before MYPass is called.
	 */
	protected void doXiaoxiPay( String orderInfoStr ) {
		HashMap<String, String> orderInfo = SDKUtil.strToMap( orderInfoStr );
		String sext = orderInfo.get("Order_Ext");
		String notifyurl;
		try {
			JSONObject osext = new JSONObject( sext );
			notifyurl = osext.getString( "XiaoXiNotifyUrl" );
		} catch (JSONException e) {
			e.printStackTrace();
			orderCallback.invokeWithMsg(SDKCallback.OrderResultCode.OrderFailed, "Order_Ext json error!");
			return;
		}
		
		MYOrderInfo	myOrderInfo = new MYOrderInfo();
		myOrderInfo.cpOrderID      = orderInfo.get("CpOrder_Id");      //cp订单号.
        myOrderInfo.cpProductID    = orderInfo.get("Product_Id");      //商品ID
        myOrderInfo.cpUserID       = orderInfo.get("Open_Id");         //CP用户ID
        myOrderInfo.extData        = orderInfo.get("CpOrder_Id");      //扩展数据(用来记录订单和充值的用户信息)
        myOrderInfo.notifyUrl      = notifyurl;     
        myOrderInfo.productName    = orderInfo.get("Product_Name");    //商品名称
        // Product_Price and Product_Count must be numeric strings. Otherwise the parse throws and
        // no order callback fires.
        myOrderInfo.productPrice   = Float.parseFloat( orderInfo.get("Product_Price") );   //商品价格
        myOrderInfo.quantity       = Integer.parseInt( orderInfo.get("Product_Count") );   //商品数量
        
        // MYPass reports only success or failure here, and any non-success result maps to
        // OrderFailed.
        MYPass.toOrder(myOrderInfo, new MYOrderInfo.MYOrderCallback() {
			
			@Override
			public void onCallBack(MYOrderInfo.MYOrderResultType result, String resultMsg, MYOrderInfo orderInfo) {
				
				if(result == MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_SUCCESS) {
					SDKManagerImpl.this.orderCallback.invokeWithMsg(SDKCallback.OrderResultCode.OrderSuccess, "Pay Success!");
				} else { // 支付失败
					SDKManagerImpl.this.orderCallback.invokeWithMsg(SDKCallback.OrderResultCode.OrderFailed, "Pay Failed!");
				}
			}
		});
	}
	
	protected void doBDPay( String orderInfoStr ) {
		HashMap<String, String> orderInfo = SDKUtil.strToMap( orderInfoStr );
		
		String priceStr = orderInfo.get("Product_Price");
		// Product_Price must be a whole number of yuan because Long.parseLong rejects decimals.
		// For example "12" becomes 1200 cents.
		long price = Long.parseLong( priceStr ) * 100;
				
		final PayOrderInfo payOrderInfo = new PayOrderInfo();  
		payOrderInfo.setCooperatorOrderSerial( orderInfo.get("CpOrder_Id") ); 
		payOrderInfo.setProductName(orderInfo.get("Product_Name"));
		payOrderInfo.setTotalPriceCent( price ); //以分为单位
		payOrderInfo.setRatio(10);
		// CpOrder_Id is sent both as the cooperator order serial and as the extra info.
		payOrderInfo.setExtInfo(orderInfo.get("CpOrder_Id"));
		// Uses the uid of the current Baidu login, so payment expects doLogin to have succeeded.
		payOrderInfo.setCpUid( BDGameSDK.getLoginUid() ); // 当前登录用户的百度UID
		
		// The third argument is passed as null. The result arrives asynchronously, and only code 0
		// counts as success, while other codes report their code and description.
		BDGameSDK.pay(UnityPlayer.currentActivity, payOrderInfo, null, new IResponse<PayOrderInfo>() {
		    @Override
		    public void onResponse(int resultCode, String resultDesc, PayOrderInfo extraData) {
		        switch(resultCode) {
		        case 0: 
		        	SDKManagerImpl.this.orderCallback.invokeWithMsg(SDKCallback.OrderResultCode.OrderSuccess, "");
		        	break;
		        default:
		        	SDKManagerImpl.this.orderCallback.invokeWithMsg(SDKCallback.OrderResultCode.OrderFailed, "Pay error code = " + resultCode
		        			+ " Desc = " + resultDesc);
		            break;
		        }
		    }
		});
	}
	
	@Override
	protected void doQuit() {
		// The activity finishes only inside onGameExit, so if the SDK never calls the listener the
		// game keeps running.
		BDGameSDK.gameExit(UnityPlayer.currentActivity, new OnGameExitListener() {
	        @Override
	        public void onGameExit() {
	        	BDGameSDK.closeFloatView(UnityPlayer.currentActivity);		        
		        UnityPlayer.currentActivity.finish();
	        }
	    });
	}
}
