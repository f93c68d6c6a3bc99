package com.pellalin.core.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.pellalin.core.c.a;
import com.pellalin.core.common.b;
import com.pellalin.core.h.h;
import com.pellalin.core.h.i;
import com.pellalin.core.h.l;

import java.lang.reflect.Method;

/**
 * Forwards bind, start and destroy calls by reflection to the object held in the static obj, and
 * only once obj has been set.
 */
public class CoreService extends Service {
    boolean sdk_initiated=false;
    private Method on_start_command;
    private Method on_bind;
    public static Object obj;
    boolean init_call=false;
    String appId="";

    @Override
    public IBinder onBind(Intent intent) {
        // Only intents that carry the extra named by h.O are forwarded. Any other bind, or any
        // exception thrown during lookup or invoke, returns null.
        if(obj!=null&&intent.hasExtra(h.O)) {
            try {
                // The method is looked up once and then cached, so later binds skip the reflective
                // lookup.
                if(on_bind==null){
                    on_bind = obj.getClass().getDeclaredMethod(h.P, Intent.class);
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
        Object o = obj;
        try {
            if (o != null) {
                Method declaredMethod = obj.getClass().getDeclaredMethod(h.R);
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
        // The first start only launches initialization on a background thread and does not forward
        // its intent. Starts that arrive before that thread sets sdk_initiated get the default
        // start result.
        if(!sdk_initiated){
            synchronized (this){
                if(!init_call){
                    init_call=true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // a.b is overwritten with the returned id, so later readers of a.b see
                            // it.
                            appId=i.b(CoreService.this,a.c,a.b);
                            a.b=appId;
                            if(!TextUtils.isEmpty(appId)){
                                b.a().a(CoreService.this,appId);
                            }
                            l.e(CoreService.this);
                            sdk_initiated=true;
                        }
                    }).start();
                }
            }
        }else{
            // After initialization, intents carrying the h.O extra go to obj, and the value it
            // returns becomes this service's start mode.
            if(obj!=null&&intent.hasExtra(h.O)) {
                try {
                    if (on_start_command == null) {
                        on_start_command = obj.getClass().getDeclaredMethod(h.Q, Intent.class, int.class, int.class);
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
