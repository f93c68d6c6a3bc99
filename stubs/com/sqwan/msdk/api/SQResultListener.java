// Stand-in for the 37wan game SDK's result callback.
package com.sqwan.msdk.api;

import android.os.Bundle;

public interface SQResultListener {
    void onSuccess(Bundle data);

    void onFailture(int code, String msg);
}
