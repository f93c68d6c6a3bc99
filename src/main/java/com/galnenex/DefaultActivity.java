/*
 * Hosts the Unity player and acts as a hub for plugin objects that are named in the app manifest's
 * meta-data. During onCreate it stores itself in a static field, builds those plugins by
 * reflection and then forwards lifecycle, activity-result, new-intent, key, permission and
 * Unity-message callbacks to them in list order. Other code reaches the running activity through
 * getInstance(). Key events stop at the first plugin that consumes them.
 */
package com.galnenex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Set;

/**
 * 继承UnityPlayerActivity，把生命周期事件分发给清单中配置的子模块插件
 */
public class DefaultActivity extends UnityPlayerActivity {
	/**
	 * Stays null until the first onCreate and then holds the most recently created activity.
	 */
	static private DefaultActivity instance = null;
	static public DefaultActivity getInstance() { return instance; }
	
	/** 动态申请权限，已有权限时返回true */
	public boolean requestPermissions(String permission, int requestCode)
	{
		// Below API 23, permissions are granted at install time, so the method returns true
		// without checking.
		boolean has = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			Context context = getApplicationContext();
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			{
				// This resolves to the framework's String[] overload, not to this method. The
				// grant or denial arrives later in onRequestPermissionsResult with the same
				// requestCode, and it is forwarded to the plugins there.
				requestPermissions(new String[]{permission}, requestCode);
				has = false;
			}
		}
		return has;
	}
	
	/** 分发Unity消息 */
	protected void onUnityMessage(String name, String args)
	{
		// Every plugin receives every message, so each plugin must filter by name itself.
		Log.i("Unity", "DefaultActivity.onUnityMessage name=" + name + " args=" + args);
		for (ActivityListener listener : listenerList) {
			listener.onUnityMessage(name, args);
		}
	}
	
	/** 子模块功能插件列表 */
	private ArrayList<ActivityListener> listenerList = new ArrayList<ActivityListener>();
	/** 初始化子模块功能插件 */
	private void initActivityListeners() {
		Log.i("Unity", "get activity listener: initActivityListeners");
		Application app = getApplication();
		Bundle metaData = null;
		try {
			PackageManager pm = app.getPackageManager();
			// GET_META_DATA is required for ai.metaData to be filled in. If the lookup fails,
			// metaData stays null and no plugins are loaded.
			ApplicationInfo ai = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
			metaData = ai.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (metaData != null) {
			Set<String> keySet = metaData.keySet();
			if (keySet != null) {
				for (String key : keySet) {
					// Each matching key maps to a fully qualified class name, for example
					// "listener.activity.bugly" mapped to "com.galnenex.bugly.BuglyActivity". The
					// order of keySet iteration decides the dispatch order.
					if (key.startsWith("listener.activity.")) {
						String fullClassName = metaData.getString(key);
						try {
							Log.i("Unity", "get activity listener: " + fullClassName);
							Class<?> clazz = Class.forName(fullClassName);
							// This takes the first public constructor and calls it with no
							// arguments, so the plugin needs a public no-arg constructor. Any
							// other signature throws, and so does a class that is not an
							// ActivityListener (at the cast). Both are logged by the generic
							// handler, and loading continues with the next key.
							Constructor<?> ctor = clazz.getConstructors()[0];
							Object listener = ctor.newInstance();
							listenerList.add((ActivityListener)listener);
							Log.i("Unity", "add activity listener: "+ fullClassName);
						} catch (ClassNotFoundException cnfe) {
							Log.w("Unity", "Can not find activity listener class: " + fullClassName);
						} catch (Exception ex) {
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							ex.printStackTrace(pw);
							Log.e("Unity", sw.toString());
						}
					}
				}
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is set before the plugins are created and called, so plugin onCreate code
		// can already use getInstance().
		instance = this;
		
		Log.i("Unity", "DefaultActivity.onCreate");
		initActivityListeners();
		for (ActivityListener listener : listenerList) {
			listener.onCreate(this, savedInstanceState);
		}
	}
	
	@Override
	protected void onStart() {
		// The lifecycle forwards all run super first and then call every plugin in list order.
		super.onStart();
		Log.i("Unity", "DefaultActivity.onStart");
		for (ActivityListener listener : listenerList) {
			listener.onStart();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("Unity", "DefaultActivity.onRestart");
		for (ActivityListener listener : listenerList) {
			listener.onRestart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("Unity", "DefaultActivity.onResume");
		for (ActivityListener listener : listenerList) {
			listener.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("Unity", "DefaultActivity.onPause");
		for (ActivityListener listener : listenerList) {
			listener.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("Unity", "DefaultActivity.onStop");
		for (ActivityListener listener : listenerList) {
			listener.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("Unity", "DefaultActivity.onDestroy");
		for (ActivityListener listener : listenerList) {
			listener.onDestroy();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (ActivityListener listener : listenerList) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		for (ActivityListener listener : listenerList) {
			listener.onNewIntent(intent);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The first plugin that returns true consumes the event, and neither the later plugins nor
		// super see it.
		for (ActivityListener listener : listenerList) {
			if (listener.onKeyUp(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		for (ActivityListener listener : listenerList) {
			if (listener.onKeyDown(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (ActivityListener listener : listenerList) {
			listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// All plugins see the permission result before the Unity activity's handler does.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	
}
