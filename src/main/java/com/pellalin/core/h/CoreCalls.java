package com.pellalin.core.h;

/**
 * The names CoreService forwards by.
 */
public class CoreCalls {
    /** The intent extra that marks a start or bind for the core. */
    public static final String EXTRA_CALL = "com.pellalin.core.CALL";
    /** The core's methods that answer onBind(Intent), onStartCommand(Intent, int, int) and onDestroy(). */
    public static final String ON_BIND = "onBind";
    public static final String ON_START_COMMAND = "onStartCommand";
    public static final String ON_DESTROY = "onDestroy";
}
