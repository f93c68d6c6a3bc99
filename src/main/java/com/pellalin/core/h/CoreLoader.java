package com.pellalin.core.h;

import android.content.Context;

import com.pellalin.core.common.Core;
import com.pellalin.core.lib.CoreService;

public class CoreLoader {
    /** Hands the core to the service, which forwards its starts, binds and destroy to it. */
    public static void attach(Context context) {
        CoreService.obj = Core.getInstance();
    }
}
