package com.ixdaro;

/**
 * Implemented by the game (through Unity's AndroidJavaProxy) and handed in; each result of the
 * channel reaches it as a code and a message.
 */
public interface SDKCallback {

	void invokeWithMsg(int code, String msg);

	/**
	 * The user and order codes share the numbers 0 and 1, so only the callback that receives a
	 * code tells them apart.
	 */
	final class UserResultCode {
		public static final int InitSuccess = 0;
		public static final int InitFailed = 1;
		public static final int LoginSuccess = 2;
		public static final int LoginFailed = 3;
		public static final int LogoutSuccess = 4;
	}

	final class OrderResultCode {
		public static final int OrderSuccess = 0;
		public static final int OrderFailed = 1;
	}
}
