/*
 * Robolectric tests of the account bridge between Unity and the SQwanCore class. Each test clears
 * the static SDK state, launches DefaultActivity with or without the phone-state permission, and
 * calls init, which parses separator-joined key=value items. The bridge answers each call with a
 * UnitySendMessage line under the UnityPlayer tag, checked here as an unordered set of items, and
 * the SDK's own log lines show what it was given. Calls made before the SDK is initialized fail
 * with code -2.
 */
package com.ralvara.zlcq.sy37;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.galnenex.DefaultActivity;
import com.sqwan.msdk.SQwanCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GameAccountActivityTest {
    private DefaultActivity activity;

    @Before
    public void resetSdk() throws Exception {
        // The SDK is one a process, as the game's is; each test starts with it not yet started.
        java.lang.reflect.Field instance = SQwanCore.class.getDeclaredField("instance");
        // These are private statics reached through reflection. Clearing them keeps an SDK started
        // by one test from reaching the next.
        instance.setAccessible(true);
        instance.set(null, null);
        java.lang.reflect.Field initialized = GameAccountActivity.class.getDeclaredField("sdkInitComplate");
        initialized.setAccessible(true);
        initialized.set(null, false);
    }

    private void launch(boolean granted) {
        if (granted) {
            // Granted before setup, so the launch finds the permission held and does not wait for
            // an answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        activity = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        // The separator comes first. receiver names the game object, so replies begin with Game.
        GameAccountActivity.init(";", "receiver=Game;channelName=ch;appkey=key");
    }

    /** What UnitySendMessage got, each as "gameObject.method: message". */
    private static List<String> sent() {
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static String last() {
        List<String> sent = sent();
        return sent.get(sent.size() - 1);
    }

    private static Set<String> items(String message) {
        // Drops the "object.method: " head and splits on ";" so that item order doesn't matter:
        // "Game.OnCommanded: name=x;result=true" gives {name=x, result=true}.
        return new HashSet<String>(Arrays.asList(message.substring(message.indexOf(": ") + 2).split(";")));
    }

    private static Set<String> set(String... items) {
        return new HashSet<String>(Arrays.asList(items));
    }

    private static String sdkLog(String prefix) {
        // reduce keeps the latest match, or gives null when the SDK logged none.
        return ShadowLog.getLogsForTag("SQwanCore").stream().map(l -> l.msg).filter(m -> m.startsWith(prefix))
                .reduce((first, next) -> next).orElse(null);
    }

    private void answerPermission(int result) {
        // Request code 1 is the code the phone-state request is answered on.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{result});
    }

    @Test
    public void sdkStartsAfterThePhoneStateAnswer() {
        launch(false);
        GameAccountActivity.login();
        // Before the answer the SDK isn't initialized, so login fails with code -2 instead of
        // reaching it.
        assertEquals(set("name=login", "result=false", "code=-2", "msg=sdk not initialized"), items(last()));

        answerPermission(PackageManager.PERMISSION_GRANTED);
        // A granted answer shows no toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        GameAccountActivity.login();
        assertTrue(last().startsWith("Game.OnCommanded: name=login;result=true;"));
    }

    @Test
    public void sdkStartsWithAToastWhenThePhoneStateIsDenied() {
        launch(false);
        answerPermission(PackageManager.PERMISSION_DENIED);
        // A denial still starts the SDK, but shows a toast.
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        GameAccountActivity.changeAccount();
        assertTrue(last().startsWith("Game.OnCommanded: name=changeAccount;result=true;"));
    }

    @Test
    public void sdkStartsWhenThePermissionRequestIsInterrupted() {
        launch(false);
        // Empty arrays, as Android delivers for an interrupted request, still count as an answer.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        GameAccountActivity.login();
        assertTrue(last().startsWith("Game.OnCommanded: name=login;result=true;"));
    }

    @Test
    public void initAnswersChannelAndBundleAndParsesItsItems() {
        launch(true);
        // With the permission held at launch, init replies OnInitialized right away.
        assertEquals("Game.OnInitialized", last().substring(0, last().indexOf(':')));
        assertEquals(set("result=true", "ChannelName=ch", "BundleIdentifier=com.ralvara.zlcq.sy37"), items(last()));

        // A repeated key keeps its first value; an item that isn't key=value is skipped.
        GameAccountActivity.init(";", "receiver=First;receiver=Second;junk;channelName=c2;appkey=key2");
        // The SDK, started already, starts again with the key that Unity gives.
        assertEquals("init key2", sdkLog("init "));
        assertEquals(set("result=true", "ChannelName=c2", "BundleIdentifier=com.ralvara.zlcq.sy37"), items(last()));
        // receiver=First came before Second, so replies now go to First.
        assertTrue(last().startsWith("First.OnInitialized: "));
    }

    @Test
    public void loginAndChangeAccountReplyWithAFreshGuestAccount() {
        launch(true);
        GameAccountActivity.login();
        String login = last();
        // A login reply carries an account joined by &: the token matches 36 hex digits and
        // dashes, and platformPrefix is 37.
        assertTrue(login, login.matches("Game\\.OnCommanded: name=login;result=true;"
                + "userName=1001&platformPrefix=37&token=[0-9a-f-]{36}&pid=1&gid=1001"));
        GameAccountActivity.changeAccount();
        String change = last();
        // changeAccount instead takes platformPrefix from the channelName given at init, here ch.
        assertTrue(change, change.matches("Game\\.OnCommanded: name=changeAccount;result=true;"
                + "userName=1001&platformPrefix=ch&token=[0-9a-f-]{36}&pid=1&gid=1001"));
        // Each call issues a fresh token.
        assertNotEquals(login.substring(login.indexOf("token=")), change.substring(change.indexOf("token=")));
    }

    @Test
    public void payHandsTheSdkBase64JsonAndReportsTheAnswer() throws Exception {
        launch(true);
        String order = "doid=o1;dpt=1;dcn=gem;dsid=s1;dsname=S1;drid=r1;drname=R;drlevel=3;dmoney=6.0;dradio=10;";
        String longText = "0123456789012345678901234567890123456789012345678901234567890123456789";
        // dext items are name@value joined by &, and each value reaches the SDK Base64 encoded
        // inside a JSON object, so hi becomes aGk=.
        GameAccountActivity.pay(order + "dext=a@hi&b@" + longText);
        // The 70-character value encodes to 96 characters, more than the 76 at which
        // Base64.DEFAULT would break the line, so the expected text pins NO_WRAP.
        assertEquals("pay o1 6.0 dext={\"a\":\"aGk=\",\"b\":\""
                + android.util.Base64.encodeToString(longText.getBytes(), android.util.Base64.NO_WRAP) + "\"}",
                sdkLog("pay"));
        // The SDK refuses while unpaid, which is reported as code -3.
        assertEquals(set("name=pay", "result=false", "code=-3", "msg=unpaid"), items(last()));

        SQwanCore.getInstance().setPaid(true);
        GameAccountActivity.pay(order + "dext=a@hi");
        assertTrue(items(last()).containsAll(set("name=pay", "result=true")));

        int count = sent().size();
        // An item without @ and a missing drlevel both throw in the caller before the SDK or Unity
        // is reached. The reply count therefore stays the same, and there are still only the two
        // pay log lines from the earlier calls.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> GameAccountActivity.pay(order + "dext=nopair"));
        assertThrows(NumberFormatException.class,
                () -> GameAccountActivity.pay(order.replace("drlevel=3;", "") + "dext=a@hi"));
        assertEquals(count, sent().size());
        assertEquals(2, ShadowLog.getLogsForTag("SQwanCore").stream().filter(l -> l.msg.startsWith("pay")).count());
    }

    @Test
    public void backOpensTheExitDialogAndStayAnswersShutdownFalse() {
        launch(true);
        // Back is taken (true) and opens the exit dialog.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button's listener runs through a queued message, so the looper is idled before the
        // reply is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Game.OnShutdown", last().substring(0, last().indexOf(':')));
        // Choosing to stay answers OnShutdown with result false.
        assertEquals(set("result=false", "code=0", "msg=stay"), items(last()));
    }

    @Test
    public void roleReportsHandTheSdkTheRenamedKeys() {
        launch(true);
        String role = "serverId=1;serverName=S;roleId=9;roleName=Ann;roleLevel=5;balance=0;vipLevel=1;createTime=100;levelTime=200";
        GameAccountActivity.creatRoleInfo(role);
        String created = sdkLog("creatRoleInfo");
        // creatRoleInfo renames createTime to roleCTime and levelTime to roleLevelMTime, and
        // passes an absent partyName as empty.
        assertTrue(created, created.contains("roleCTime=100") && created.contains("roleLevelMTime=200")
                && created.contains("partyName=,") && !created.contains("createTime"));
        assertEquals(set("name=creatRoleInfo", "result=true"), items(last()));

        GameAccountActivity.upgradeRoleInfo(role + ";partyName=P");
        // A partyName given by the game reaches the SDK.
        assertTrue(sdkLog("upgradeRoleInfo").contains("roleLevelMTime=200"));
        assertTrue(sdkLog("upgradeRoleInfo").contains("partyName=P"));
        assertEquals(set("name=upgradeRoleInfo", "result=true"), items(last()));

        GameAccountActivity.submitRoleInfo(role);
        assertTrue(sdkLog("submitRoleInfo").contains("roleName=Ann"));
        assertEquals(set("name=submitRoleInfo", "result=true"), items(last()));

        GameAccountActivity.submitStatisticsInfo("consume", "5");
        // The name and value reach the SDK as name=value.
        assertEquals("submitStatisticsInfo consume=5", sdkLog("submitStatisticsInfo"));
        assertEquals(set("name=submitStatisticsInfo", "result=true"), items(last()));
    }

    @Test
    public void getappconfigAnswersTheAppsConfig() {
        launch(true);
        GameAccountActivity.getappconfig();
        // The config values arrive as the reply's own items, next to name and result.
        assertEquals(set("name=getappconfig", "result=true", "gid=1001", "pid=1", "refer=sy37_sample"), items(last()));
    }

    @Test
    public void showwebOpensTheUrl() {
        launch(true);
        GameAccountActivity.showweb("url=https://example.com/notice");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The url item is opened with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/notice", opened.getDataString());
        assertEquals(set("name=showweb", "result=true"), items(last()));
    }

    @Test
    public void personalDialogSwitchesAccountOrGoesBackToLogin() {
        launch(true);
        GameAccountActivity.showpersona();
        assertEquals(set("name=showpersona", "result=true"), items(last()));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button switches account and answers with a fresh account, as login does.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(last(), last().matches("Game\\.OnCommanded: name=switchAccount;result=true;"
                + "userName=1001&platformPrefix=37&token=[0-9a-f-]{36}&pid=1&gid=1001"));

        GameAccountActivity.showpersona();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button answers switchAccount with result true and no account items.
        ShadowLooper.idleMainLooper();
        assertEquals(set("name=switchAccount", "result=true"), items(last()));
    }
}
