package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's engine player (not rebuilt): only the field that the plug-in reads, the activity that the
 * game's scripts call.
 */
public class UnityPlayer
{
	public static Activity currentActivity;
}
