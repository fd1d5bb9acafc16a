package com.forgroove.common;

import android.app.Activity;
import android.os.Handler;

// The game's shared objects, set by MainActivity.InitializeForGroove
public class Global
{
	public static boolean isResetting = false;
	public static GameSetting setting;
	public static Activity mainActivity;
	public static Handler handler;
}
