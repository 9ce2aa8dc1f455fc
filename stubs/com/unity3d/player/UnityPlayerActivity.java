package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Unity's player activity (not rebuilt): an Activity that makes itself UnityPlayer.currentActivity
 * when created, as Unity's does before the game's scripts run.
 */
public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
