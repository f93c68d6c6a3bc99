package com.pellalin.core.c;

/**
 * The app id that the core runs for, and the name of its entry in the app's settings.
 */
public class AppId {
    /** Empty until CoreService reads it on its first start. */
    public static String value = "";
    /** The manifest meta-data name that holds the app id. */
    public static String metaDataName = "pellalin.app_id";
}
