/*
 * Plugin that starts Bugly crash reporting as soon as the host activity's onCreate reaches it. It
 * passes DefaultActivity.getInstance(), which is already set by that point.
 */
package com.galnenex.bugly;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.galnenex.ActivityListener;
import com.galnenex.DefaultActivity;
import com.tencent.bugly.crashreport.CrashReport;

public class BuglyActivity extends ActivityListener
{
	private static Context unityContext;
	private static Activity unityActivity;
	private static BuglyActivity instance;
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) 
	{
		unityActivity = activity;
		instance = this;
		
		initSDK();
	}
	
	private void initSDK()
	{
		CrashReport.initCrashReport(DefaultActivity.getInstance(), "YOUR_BUGLY_APP_ID", false);
	}
}
