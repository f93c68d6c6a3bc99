/*
 * Reports battery status and charge level to a Unity object. Init stores the receiver name and
 * registers this singleton for battery-changed broadcasts. Each broadcast is reduced to a status
 * enum and a charge fraction, and these go to Unity's "OnBattery" method only when one of them
 * differs from the last pair sent. GetBatteryInfo reads the current sticky battery broadcast on
 * demand, without registering anything.
 */
package com.galnenex.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class BatteryChangedReceiver extends BroadcastReceiver {
	
	/**
	 * The ordinals are the numbers Unity receives, from 0 for BATTERY_PLUGGED_AC to 8 for
	 * BATTERY_STATUS_UNKNOWN. Reordering or inserting constants changes what Unity sees.
	 */
	enum BatteryEvent{
		BATTERY_PLUGGED_AC,//AC（充电器）
		BATTERY_PLUGGED_USB,//USB
		BATTERY_STATUS_CHARGING,//充电中
		BATTERY_STATUS_FULL,//充满
		BATTERY_STATUS_DISCHARGING,//未充电
		BATTERY_STATUS_NOT_CHARGING,//充电中断
		ACTION_BATTERY_LOW,//电量低
		ACTION_BATTERY_OKAY,//电量恢复
		BATTERY_STATUS_UNKNOWN,//未知状态
	}

	/**
	 * These -1 sentinels never match a real ordinal, so the first reading is always sent.
	 */
	private float lastPower = -1;
	private int lastType = -1;
	private String methodName = "OnBattery";
	
	private String recevicer;
	
	private static BatteryChangedReceiver instance;

	
	public static BatteryChangedReceiver getInstance()
	{
		if(instance == null)
			instance = new BatteryChangedReceiver();
			return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	//电池状态改变才执行该函数
		String action = intent.getAction();
		if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED))  
		{						
			int which = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);    
			switch (which) 
			{     
				case BatteryManager.BATTERY_PLUGGED_AC:    
					break;     
				case BatteryManager.BATTERY_PLUGGED_USB:     
					break;
			}  
		}
		else if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_LOW))
		{
			
		}
		else if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_OKAY))
		{
			
		}
		
		// Whatever the action, the status and level are read from the intent and passed to
		// SendMessage.
		BatteryEvent btStatus = GetBatteryStatus(intent);
		float power = this.GetBatteryCurrentPower(intent);
		SendMessage(btStatus, power);
	}

	
	public void Init(String mRecevicer)
	{
		this.recevicer = mRecevicer;
		//注册电池改变事件接收器
		Context context = getApplicationContext();
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);     
		// Battery-changed is a sticky broadcast, so registering delivers the current state right
		// away and Unity gets a first message soon after Init.
		context.registerReceiver(this, ifilter);
	}
	
		
	public String GetBatteryInfo()
	{
		Context context = getApplicationContext();
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);     
		// A null receiver only returns the last sticky intent. The string concatenation produces,
		// for example, "2_0.45" rather than the "2_0.450000" form that SendMessage uses.
		Intent intent = context.registerReceiver(null, ifilter);
		BatteryEvent btStatus = GetBatteryStatus(intent);
		float power = GetBatteryCurrentPower(intent);
		return btStatus.ordinal() + "_" + power;
	}
	
	
	public void SetThreshold(float value)
	{
		// Clearing lastPower forces the next broadcast to be sent even if nothing has changed.
		lastPower = -1;
	}
	
	private Context getApplicationContext()
	{
		return UnityPlayer.currentActivity;
	}
	
	private BatteryEvent GetBatteryStatus(Intent intent)
	{
		int state = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		BatteryEvent btStatus = BatteryEvent.BATTERY_STATUS_UNKNOWN;
		  // Only these four statuses are mapped. Any other value, including a missing extra,
		  // becomes BATTERY_STATUS_UNKNOWN, so the plugged, low and okay constants never come out
		  // of this method.
		  switch (state)
		  {
		  	case BatteryManager.BATTERY_STATUS_CHARGING:
		  		btStatus = BatteryEvent.BATTERY_STATUS_CHARGING;
			    break;
		    case BatteryManager.BATTERY_STATUS_DISCHARGING:
		    	btStatus = BatteryEvent.BATTERY_STATUS_DISCHARGING;
		      break;
		    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
		    	btStatus = BatteryEvent.BATTERY_STATUS_NOT_CHARGING;
		      break;
		    case BatteryManager.BATTERY_STATUS_FULL:
		    	btStatus = BatteryEvent.BATTERY_STATUS_FULL;
		      break;
		  }
		  return btStatus;
	}
	
	private void SendMessage(BatteryEvent type, float power)
	{
		Log.i("ssssssssssssssss", "wwSendMessage2:  type = " + type + "  s=" + power);
		int t = type.ordinal();
		
		// For example, charging at 0.45 after a last send of charging at 0.44 is sent, but a
		// repeated 0.45 reading is suppressed.
		if(t != this.lastType || this.lastPower != power)
		{
			this.lastPower = power;
			this.lastType = t;
			Log.i("ssssssssssssssss", "SendMessage" + String.format("%d_%f", t, power));
			// Locale.ROOT keeps the decimal point as '.', so charging at 45% sends "2_0.450000"
			// whatever the device language.
			UnityPlayer.UnitySendMessage(recevicer, this.methodName, String.format(Locale.ROOT, "%d_%f", t, power));
		}
	}
	
	private float GetBatteryCurrentPower(Intent intent)
	{
		  //电池剩余电量
		  int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		  //电池满值
		  int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		  // For example, a level of 45 on a scale of 100 gives 0.45.
		  return (float)level / scale;
	}
	
}
