package com.pellalin.core.h;

import android.content.Context;

import com.pellalin.core.common.b;
import com.pellalin.core.lib.CoreService;

public class l {
    /** Hands the core to the service, which forwards its starts, binds and destroy to it. */
    public static void e(Context context) {
        CoreService.obj = b.a();
    }
}
