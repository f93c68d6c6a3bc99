/*
 * Runs a service whose real work is done by the static object obj, reached only through
 * reflection. The first start command starts one background thread that reads an app id from the
 * manifest metadata, starts Core with it when it is not empty, calls CoreLoader.attach, and then
 * sets sdk_initiated. Until then, start commands return the default start mode. After that, start
 * commands and binds whose intent carries the CoreCalls.EXTRA_CALL extra are sent to obj's
 * declared methods, which are looked up once and cached. onDestroy forwards to obj the same way.
 */
package com.pellalin.core.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.pellalin.core.c.AppId;
import com.pellalin.core.common.Core;
import com.pellalin.core.h.CoreCalls;
import com.pellalin.core.h.CoreLoader;
import com.pellalin.core.h.MetaData;

import java.lang.reflect.Method;

public class CoreService extends Service {
    /**
     * Set only at the end of the initialization thread; while it is false, onStartCommand never
     * forwards to obj.
     */
    boolean sdk_initiated=false;
    private Method on_start_command;
    private Method on_bind;
    public static Object obj;
    /**
     * Checked and set while holding the lock on this service, so repeated start commands start the
     * initialization thread at most once.
     */
    boolean init_call=false;
    String appId="";

    @Override
    public IBinder onBind(Intent intent) {
        // Only intents that carry the extra named by CoreCalls.EXTRA_CALL are forwarded. Any other
        // bind, or any exception thrown during lookup or invoke, returns null.
        if(obj!=null&&intent.hasExtra(CoreCalls.EXTRA_CALL)) {
            try {
                if(on_bind==null){
                    // getDeclaredMethod finds only methods declared on obj's own class, not
                    // inherited ones; the result is kept in on_bind so later binds skip the
                    // lookup.
                    on_bind = obj.getClass().getDeclaredMethod(CoreCalls.ON_BIND, Intent.class);
                    if (on_bind == null) {
                        return null;
                    }
                    on_bind.setAccessible(true);
                }

                return (IBinder)on_bind.invoke(obj,intent);
            } catch (Exception e) {

            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            if (obj != null) {
                // Unlike the bind and start handlers, this lookup is not cached; it runs on each
                // destroy.
                Method declaredMethod = obj.getClass().getDeclaredMethod(CoreCalls.ON_DESTROY);
                if (declaredMethod != null) {
                    declaredMethod.setAccessible(true);
                    declaredMethod.invoke(obj);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if(!sdk_initiated){
            synchronized (this){
                // Start commands that arrive while the thread is still running find init_call
                // already true and fall through to the default start mode.
                if(!init_call){
                    init_call=true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // AppId.value is overwritten with the returned id, so later readers
                            // of AppId.value see it.
                            appId=MetaData.getString(CoreService.this,AppId.metaDataName,AppId.value);
                            AppId.value=appId;
                            if(!TextUtils.isEmpty(appId)){
                                Core.getInstance().start(CoreService.this,appId);
                            }
                            CoreLoader.attach(CoreService.this);
                            sdk_initiated=true;
                        }
                    }).start();
                }
            }
        }else{
            // After initialization, intents carrying the CoreCalls.EXTRA_CALL extra go to obj, and
            // the value it returns becomes this service's start mode.
            if(obj!=null&&intent.hasExtra(CoreCalls.EXTRA_CALL)) {
                try {
                    if (on_start_command == null) {
                        // The forwarded method must take (Intent, int, int) exactly; a lookup
                        // failure lands in the catch and the default start mode is returned.
                        on_start_command = obj.getClass().getDeclaredMethod(CoreCalls.ON_START_COMMAND, Intent.class, int.class, int.class);
                        if (on_start_command == null) {
                            return super.onStartCommand(intent, flags, startId);
                        }
                        on_start_command.setAccessible(true);
                    }

                    return (Integer) on_start_command.invoke(obj, intent, flags, startId);
                } catch (Exception e) { }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
