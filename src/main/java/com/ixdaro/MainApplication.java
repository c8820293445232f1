package com.ixdaro;

import android.app.Application;

import com.baidu.gamesdk.BDGameSDK;
import com.torsavo.pass.MYPass;

public class MainApplication extends Application {
	
	/**
	 * Both SDKs are initialised here, before any activity is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		BDGameSDK.initApplication(this);
		MYPass.initPass(this, "YOUR_MYPASS_APP_ID");
		
	}
}
