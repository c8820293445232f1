/*
 * Stand-in for Unity's player (the engine isn't here): the game's activity sets currentActivity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
