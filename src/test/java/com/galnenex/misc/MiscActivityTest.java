/*
 * Robolectric tests of the avatar and battery features, each run against a launched
 * DefaultActivity so that activity results travel through its listener dispatch. Replies reach
 * Unity as log lines under the UnityPlayer tag. OnCommanded carries the source (2 for a gallery
 * pick, 1 for a camera photo, as the tests show) and an outcome code after #@#, while OnBattery
 * carries a status code and the level fraction. The helpers answer the started activities in start
 * order and read back the saved files.
 */
package com.galnenex.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;

import com.galnenex.DefaultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiscActivityTest {
    private DefaultActivity activity;
    private ShadowActivity shadow;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        shadow = shadowOf(activity);
        // Sets the receiving game object, so every reply here begins with Game.
        MiscActivity.init("Game");
    }

    private static List<String> sent() {
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Throws if nothing was sent, so each test calls it only after an action that replies.
     */
    private static String last() {
        List<String> sent = sent();
        return sent.get(sent.size() - 1);
    }

    /** The app asked for, and answers as that app would; the answer goes through DefaultActivity's dispatch. */
    private Intent answer(int resultCode, Intent result) {
        // Peeked first because getNextStartedActivity removes the intent, and the caller checks
        // what was asked for.
        Intent asked = shadow.peekNextStartedActivityForResult().intent;
        shadow.receiveResult(shadow.getNextStartedActivity(), resultCode, result);
        return asked;
    }

    private Intent cropAnswer() {
        Bitmap square = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        // The crop answers with a bitmap in the data extra. The red fill lets the circle check
        // read its centre colour.
        return answer(Activity.RESULT_OK, new Intent().putExtra("data", square));
    }

    @Test
    public void galleryPickIsCroppedAndSavedAsJpegAndCirclePng() throws Exception {
        MiscActivity.TakePickChoose();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        assertEquals(Intent.ACTION_PICK, answer(Activity.RESULT_OK, new Intent().setData(picked)).getAction());

        Intent crop = cropAnswer();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        assertEquals(1, crop.getIntExtra("aspectY", 0));
        assertEquals(128, crop.getIntExtra("outputX", 0));
        assertEquals(128, crop.getIntExtra("outputY", 0));
        // An outcome of 0 after #@# marks success for the pick source 2.
        assertEquals("Game.OnCommanded: 2#@#0", last());

        // A JPEG file starts with the bytes FF D8 and a PNG with 89 followed by P, so these bytes
        // check each file's format.
        byte[] jpeg = Files.readAllBytes(new File(activity.getFilesDir(), "head.jpg").toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        byte[] png = Files.readAllBytes(new File(activity.getFilesDir(), "head_Circle.png").toPath());
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        Bitmap circle = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The corners outside the circle are transparent, while the centre pixel at 64,64 keeps
        // the cropped red.
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(0, Color.alpha(circle.getPixel(127, 127)));
        assertEquals(Color.RED, circle.getPixel(64, 64));
    }

    @Test
    public void cameraPhotoIsCroppedFromItsFile() {
        MiscActivity.TakePhotoChoose();
        // The camera result carries no data, so the crop must read the photo's file, the same uri
        // that capture was told to write to.
        Intent capture = answer(Activity.RESULT_OK, null);
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        Intent crop = cropAnswer();
        assertEquals(Uri.fromFile(new File(MiscActivity.PhotoPath)), crop.getData());
        assertEquals(capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT), crop.getData());
        assertEquals("Game.OnCommanded: 1#@#0", last());
    }

    @Test
    public void cancelMissingDataAndMissingBitmapAreReported() {
        MiscActivity.TakePickChoose();
        // Outcome codes traced here: canceled gives 2, OK without data gives 3, and a crop answer
        // with no bitmap gives 1.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("Game.OnCommanded: 2#@#2", last());

        MiscActivity.TakePickChoose();
        answer(Activity.RESULT_OK, null);
        assertEquals("Game.OnCommanded: 2#@#3", last());

        MiscActivity.TakePickChoose();
        answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        answer(Activity.RESULT_OK, new Intent());
        assertEquals("Game.OnCommanded: 2#@#1", last());

        MiscActivity.TakePickChoose();
        answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
        // An extra other than data still counts as no bitmap.
        answer(Activity.RESULT_OK, new Intent().putExtra("circleCrop", false));
        assertEquals("Game.OnCommanded: 2#@#1", last());
    }

    private void battery(int status, int level) {
        // Sent as sticky and then idled, so the receiver sees the state once the looper runs,
        // whether it registered before or after the broadcast.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs under the de qualifier, yet the replies are still expected with a dot in the fraction.
     */
    @Test
    @Config(qualifiers = "de")
    public void batteryChangesReachOnBatteryOnceEach() {
        // Sent before Init, so the receiver reports this state when it registers: charging at 40
        // of 100 becomes 0.400000.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 40);
        BatteryChangedReceiver receiver = BatteryChangedReceiver.getInstance();
        receiver.Init("Game");
        ShadowLooper.idleMainLooper();
        assertEquals("Game.OnBattery: 2_0.400000", last());

        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 50);
        assertEquals("Game.OnBattery: 4_0.500000", last());
        int count = sent().size();
        // Sending the same state a second time adds no message.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 50);
        assertEquals(count, sent().size());
        // After SetThreshold, the same state is sent one more time.
        receiver.SetThreshold(0.1f);
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 50);
        assertEquals(count + 1, sent().size());
        assertTrue(last().endsWith("4_0.500000"));

        // GetBatteryInfo formats the fraction without padding, so 50/100 gives 0.5 rather than
        // 0.500000.
        assertEquals("4_0.5", receiver.GetBatteryInfo());
    }
}
