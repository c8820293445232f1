/*
 * Stand-in for the Baidu game SDK's exit listener (the real SDK can't be had here).
 */
package com.baidu.gamesdk;

public interface OnGameExitListener {
	void onGameExit();
}
