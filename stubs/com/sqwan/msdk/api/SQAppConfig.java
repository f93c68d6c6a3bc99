// Stand-in for the 37wan game SDK's app config: its values come from the app's manifest meta-data.
package com.sqwan.msdk.api;

import android.os.Bundle;

public class SQAppConfig {
    private final Bundle metaData;

    public SQAppConfig(Bundle metaData) {
        this.metaData = metaData;
    }

    private String value(String key) {
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public String getGameid() { return value("sq.gameid"); }

    public String getPartner() { return value("sq.partner"); }

    public String getRefer() { return value("sq.refer"); }
}
