/*
 * Robolectric tests of DefaultActivity's listener dispatch. Listeners are named in the application
 * meta-data under keys starting with listener.activity, and the tests add such entries to the
 * package info before launching. They then check which listeners were built, that each forwarded
 * call reaches every listener, that a key taken by one listener stops the rest, and how
 * requestPermissions answers. The evidence is log lines under the Unity tag and a static list of
 * calls.
 */
package com.galnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultActivityTest {
    /** A listener added through the manifest's meta-data, recording what reaches it. */
    public static class Recorder extends ActivityListener {
        /**
         * Static because the activity builds its own instances from the class name. Two meta-data
         * entries naming this class give two instances, so each call shows up twice in this list.
         */
        static final List<String> calls = new ArrayList<String>();
        @Override public void onCreate(android.app.Activity a, Bundle b) { calls.add("create"); }
        @Override public void onResume() { calls.add("resume"); }
        @Override public void onPause() { calls.add("pause"); }
        @Override public void onStop() { calls.add("stop"); }
        @Override public void onRestart() { calls.add("restart"); }
        @Override public void onStart() { calls.add("start"); }
        @Override public void onDestroy() { calls.add("destroy"); }
        @Override public void onActivityResult(int req, int res, Intent data) { calls.add("result" + req); }
        @Override public void onNewIntent(Intent intent) { calls.add("intent"); }
        @Override public void onRequestPermissionsResult(int code, String[] p, int[] g) { calls.add("permission" + code); }
        @Override public void onUnityMessage(String name, String args) { calls.add(name + "=" + args); }
        /**
         * Answers true, so the first Recorder takes the key and the second never sees it.
         */
        @Override public boolean onKeyDown(int key, KeyEvent event) { calls.add("key" + key); return true; }
    }

    /**
     * Writes into the installed package info's meta-data, so it must run before buildActivity for
     * the activity to read the new entry.
     */
    private static void addListener(String key, String className) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.ralvara.zlcq.sy37").applicationInfo.metaData
                .putString(key, className);
    }

    /**
     * Counts exact matches rather than testing presence, so a listener added twice would fail the
     * equals-1 checks.
     */
    private static long logged(String message) {
        return ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.equals(message)).count();
    }

    @Test
    public void launchCreatesTheManifestListenersAndSkipsAMissingOne() {
        // A name with no class behind it must be logged and skipped without ending the launch.
        addListener("listener.activity.missing", "com.galnenex.NoSuchListener");
        DefaultActivity activity = Robolectric.buildActivity(DefaultActivity.class).setup().get();

        assertEquals(1, logged("add activity listener: com.galnenex.bugly.BuglyActivity"));
        assertEquals(1, logged("add activity listener: com.galnenex.misc.MiscActivity"));
        assertEquals(1, logged("add activity listener: com.ralvara.zlcq.sy37.GameAccountActivity"));
        assertEquals(1, logged("Can not find activity listener class: com.galnenex.NoSuchListener"));
        // Each listener's onCreate ran: Bugly started, Misc logged, the account bridge asked for its permission.
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        assertEquals(1, logged("MiscActivity:onCreate"));
        // The phone state was never granted in this test, so the account listener's request at
        // create is the last one requested.
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void everyCallReachesEveryListenerAndATakenKeyStops() {
        addListener("listener.activity.rec1", Recorder.class.getName());
        addListener("listener.activity.rec2", Recorder.class.getName());
        // The list is static, so calls left by earlier launches are cleared first.
        Recorder.calls.clear();
        ActivityController<DefaultActivity> controller = Robolectric.buildActivity(DefaultActivity.class).setup();
        DefaultActivity activity = controller.get();
        activity.onActivityResult(9, 0, null);
        activity.onNewIntent(new Intent());
        activity.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onUnityMessage("hello", "world");
        // Restart brings a second onStart, but resume is not driven again, so resume is counted
        // once per listener like every call other than start.
        controller.pause().stop().restart().destroy();

        assertEquals(4, Recorder.calls.stream().filter("start"::equals).count()); // on launch and on restart
        for (String call : new String[]{"create", "resume", "result9", "intent", "permission8",
                "hello=world", "pause", "stop", "restart", "destroy"}) {
            assertEquals(call, 2, Recorder.calls.stream().filter(call::equals).count());
        }
        // Cleared so the key check sees only what the key dispatch adds.
        Recorder.calls.clear();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // A single entry proves the dispatch stopped at the first listener that answered true.
        assertEquals(List.of("key" + KeyEvent.KEYCODE_VOLUME_UP), Recorder.calls);
    }

    @Test
    public void requestPermissionsAnswersTrueWhenHeldElseAsks() {
        // Granted before launch, so the call below answers true without any request being made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        DefaultActivity activity = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        assertTrue(activity.requestPermissions(Manifest.permission.READ_PHONE_STATE, 5));

        // When the permission is not held, the method asks and answers false, and the caller's
        // request code, here 7, is passed through to the request.
        assertFalse(activity.requestPermissions(Manifest.permission.CAMERA, 7));
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
