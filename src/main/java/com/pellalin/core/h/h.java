package com.pellalin.core.h;

/**
 * The names CoreService forwards by.
 */
public class h {
    /** The intent extra that marks a start or bind for the core. */
    public static final String O = "com.pellalin.core.CALL";
    /** The core's methods that answer onBind(Intent), onStartCommand(Intent, int, int) and onDestroy(). */
    public static final String P = "onBind";
    public static final String Q = "onStartCommand";
    public static final String R = "onDestroy";
}
