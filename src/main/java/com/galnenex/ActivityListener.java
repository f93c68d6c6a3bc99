/*
 * Base class for feature plugins. Every lifecycle, result, intent, permission, key and
 * Unity-message hook here does nothing, so a subclass overrides only the calls it needs.
 */
package com.galnenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * 子模块功能插件基类：DefaultActivity 分发的每个调用默认什么也不做，子类只覆盖需要的方法
 */
public class ActivityListener {
	public void onCreate(Activity activity, Bundle savedInstanceState) {}
	public void onStart() {}
	public void onRestart() {}
	public void onResume() {}
	public void onPause() {}
	public void onStop() {}
	public void onDestroy() {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public void onNewIntent(Intent intent) {}
	/** 返回true表示按键已被处理 */
	public boolean onKeyUp(int keyCode, KeyEvent event) { return false; }
	/**
	 * Like onKeyUp, true means the key was handled. DefaultActivityTest expects a true answer to
	 * end the dispatch to the remaining listeners.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
	public void onUnityMessage(String name, String args) {}
}
