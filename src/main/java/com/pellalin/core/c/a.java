package com.pellalin.core.c;

/**
 * The app id that the core runs for, and the name of its entry in the app's settings.
 */
public class a {
    /** Empty until CoreService reads it on its first start. */
    public static String b = "";
    /** The manifest meta-data name that holds the app id. */
    public static String c = "pellalin.app_id";
}
