package com.pellalin.core.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.text.TextUtils;
import android.util.Log;

/**
 * The core, one a process. CoreService finds onBind, onStartCommand and onDestroy by the names
 * in CoreCalls.
 */
public class Core implements IInterface {
    private static final String DESCRIPTOR = "com.pellalin.core.common.Core";
    private static Core instance;
    private final Binder binder = new Binder();
    private String appId;

    private Core() {
        binder.attachInterface(this, DESCRIPTOR);
    }

    public static synchronized Core getInstance() {
        if (instance == null) {
            instance = new Core();
        }
        return instance;
    }

    /** Starts the core for this app id. */
    public synchronized void start(Context context, String appId) {
        this.appId = appId;
        Log.i("Core", "core started for " + appId);
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    private IBinder onBind(Intent intent) {
        return binder;
    }

    /** Sticky while the core has an app id, so that Android restarts the service. */
    private synchronized int onStartCommand(Intent intent, int flags, int startId) {
        return TextUtils.isEmpty(appId) ? Service.START_NOT_STICKY : Service.START_STICKY;
    }

    private synchronized void onDestroy() {
        Log.i("Core", "core stopped for " + appId);
        appId = null;
    }
}
