// Stand-in for the 37wan game SDK, a sign-in and billing service: guest sign-ins, plain dialogs,
// and a billing that answers unpaid unless a test's own call sets it.
package com.sqwan.msdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sqwan.msdk.api.SQAppConfig;
import com.sqwan.msdk.api.SQResultListener;

import java.util.HashMap;
import java.util.UUID;

public class SQwanCore {
    private static final String TAG = "SQwanCore";
    private static SQwanCore instance;
    private Context context;
    private SQResultListener switchAccountListener;
    private SQResultListener backToGameLoginListener;
    private boolean paid;

    public static SQwanCore getInstance() {
        if (instance == null) {
            instance = new SQwanCore();
        }
        return instance;
    }

    public void setDebug(boolean debug) {}
    public void onStart() {}
    public void onRestart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onNewIntent(Intent intent) {}

    public void init(Context context, String appkey, SQResultListener listener) {
        Log.i(TAG, "init " + appkey);
        if (TextUtils.isEmpty(appkey)) {
            listener.onFailture(-1, "empty appkey");
            return;
        }
        this.context = context;
        listener.onSuccess(new Bundle());
    }

    public SQAppConfig getAppConfig() {
        try {
            return new SQAppConfig(context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException e) {
            return new SQAppConfig(null);
        }
    }

    private void signIn(SQResultListener listener) {
        if (context == null) {
            listener.onFailture(-2, "sdk not initialized");
            return;
        }
        SQAppConfig config = getAppConfig();
        Bundle data = new Bundle();
        data.putString("gid", config.getGameid());
        data.putString("pid", config.getPartner());
        data.putString("token", UUID.randomUUID().toString());
        listener.onSuccess(data);
    }

    public void login(Context context, SQResultListener listener) { signIn(listener); }

    public void changeAccount(Context context, SQResultListener listener) { signIn(listener); }

    /** Billing answers unpaid; only a test's own call may set it to pay. */
    public void setPaid(boolean paid) { this.paid = paid; }

    public void pay(Context context, String doid, String dpt, String dcn, String dsid, String dsname,
                    String dext, String drid, String drname, int drlevel, float dmoney, int dradio,
                    SQResultListener listener) {
        Log.i(TAG, "pay " + doid + " " + dmoney + " dext=" + dext);
        if (paid) {
            Bundle data = new Bundle();
            data.putString("doid", doid);
            listener.onSuccess(data);
        } else {
            listener.onFailture(-3, "unpaid");
        }
    }

    public void showExitDailog(final Activity activity, final SQResultListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setMessage("Exit the game?")
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { listener.onSuccess(new Bundle()); }
                        })
                        .setNegativeButton("Stay", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { listener.onFailture(0, "stay"); }
                        })
                        .show();
            }
        });
    }

    public void showSQPersonalDialog(Activity activity) {
        new AlertDialog.Builder(activity).setMessage("Account")
                .setPositiveButton("Switch account", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { signIn(switchAccountListener); }
                })
                .setNegativeButton("Back to login", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { backToGameLoginListener.onSuccess(new Bundle()); }
                })
                .show();
    }

    public void setSwitchAccountListener(SQResultListener listener) { switchAccountListener = listener; }

    public void setBackToGameLoginListener(SQResultListener listener) { backToGameLoginListener = listener; }

    public void showSQWebDialog(String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void creatRoleInfo(HashMap<String, String> info) { Log.i(TAG, "creatRoleInfo " + info); }

    public void submitRoleInfo(HashMap<String, String> info) { Log.i(TAG, "submitRoleInfo " + info); }

    public void upgradeRoleInfo(HashMap<String, String> info) { Log.i(TAG, "upgradeRoleInfo " + info); }

    public void submitStatisticsInfo(String key, String value) { Log.i(TAG, "submitStatisticsInfo " + key + "=" + value); }
}
