/*
 * Drives the plugin layer from outside, the way Unity scripts would. It makes the account bridge's
 * static calls after the phone-state answer, answers the gallery, camera and crop activities in
 * the order they were started, feeds the battery receiver sticky broadcasts, and starts the core
 * service twice. It asserts nothing: its output is the log and the printed lines.
 */
package com.galnenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;

import com.galnenex.misc.BatteryChangedReceiver;
import com.galnenex.misc.MiscActivity;
import com.pellalin.core.h.CoreCalls;
import com.pellalin.core.lib.CoreService;
import com.ralvara.zlcq.sy37.GameAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * The start: does Unity's part. It launches DefaultActivity under Robolectric, makes the game
 * scripts' calls and prints the log, where UnityPlayer shows every UnitySendMessage.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Routes every Log call to standard output, which is where the UnitySendMessage lines
        // appear.
        ShadowLog.stream = System.out;
        DefaultActivity activity = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.onUnityMessage("Greeting", "hello");

        // The user allows the phone state, and the account bridge starts the SDK.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is granted first so that a check made after the answer agrees with it.
        // Request code 1 is also the code GameAccountActivityTest answers the phone-state request
        // on.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The first argument is the separator for the items in the second, and each item is a
        // key=value pair.
        GameAccountActivity.init(";", "receiver=GameAccount;channelName=37;appkey=sample-key");
        GameAccountActivity.login();
        GameAccountActivity.changeAccount();
        // dext holds key@value pairs joined by &, here order and role.
        GameAccountActivity.pay("doid=order1;dpt=60 gems;dcn=gem;dsid=1;dsname=S1;dext=order@1&role@9;"
                + "drid=9;drname=Ann;drlevel=12;dmoney=6.0;dradio=10");
        String role = "serverId=1;serverName=S1;roleId=9;roleName=Ann;roleLevel=12;balance=60;vipLevel=1;"
                + "createTime=1700000000;levelTime=1700000600";
        GameAccountActivity.creatRoleInfo(role);
        GameAccountActivity.submitRoleInfo(role);
        GameAccountActivity.upgradeRoleInfo(role);
        GameAccountActivity.submitStatisticsInfo("consume", "60");
        GameAccountActivity.getappconfig();
        GameAccountActivity.showweb("url=https://example.com/notice");
        GameAccountActivity.showpersona();

        // The gallery, the camera and the crop answer; the avatar is saved in the app's files.
        MiscActivity.init("Misc");
        MiscActivity.TakePickChoose();
        // getNextStartedActivity takes started intents in order, so the pick answer must come
        // before the crop answer.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // A 128 by 128 bitmap matches the crop size the crop request asks for, and it is handed
        // back in the data extra.
        Bitmap square = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        square.eraseColor(0xFF3366CC);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", square));
        MiscActivity.TakePhotoChoose();
        // The camera answer carries no intent, and the crop that follows reads the photo from its
        // file.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, null);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", square));
        for (String name : new String[]{MiscActivity.FILE_NAME, MiscActivity.CIRCLE_FILE_NAME}) {
            File saved = new File(activity.getFilesDir(), name);
            System.out.println("saved " + saved + " (" + saved.length() + " bytes)");
        }

        // The device's battery changes.
        BatteryChangedReceiver battery = BatteryChangedReceiver.getInstance();
        Intent halfDischarging = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100);
        // Sent as sticky, so the state is already there when Init registers the receiver, and it
        // is reported at once.
        activity.sendStickyBroadcast(halfDischarging);
        battery.Init("Battery");
        // Delivery runs on the main looper, so the looper must be idled before the result is read.
        ShadowLooper.idleMainLooper();
        System.out.println("GetBatteryInfo: " + battery.GetBatteryInfo());
        // Once a threshold is set, the same unchanged state is sent again, which an identical
        // broadcast otherwise would not do.
        battery.SetThreshold(0.1f);
        activity.sendStickyBroadcast(halfDischarging);
        ShadowLooper.idleMainLooper();

        // Android starts the core service twice.
        Intent start = new Intent(activity, CoreService.class);
        CoreService service = Robolectric.buildService(CoreService.class, start).create().get();
        System.out.println("first start: " + service.onStartCommand(start, 0, 1));
        // The first start starts the core away from the calling thread, and the pause gives it
        // time. The second start carries the extra, so it goes to the core.
        Thread.sleep(500);
        System.out.println("second start: " + service.onStartCommand(new Intent(start).putExtra(CoreCalls.EXTRA_CALL, true), 0, 2));
    }
}
