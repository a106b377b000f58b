// Stand-in for the analytics SDK: no analytics service here, so it logs the init and each session's resume and pause.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class TalkingDataGA {
    private static final String TAG = "TalkingDataGA";
    public static int sPlatformType;

    public static void init(Context context, String appId, String channel) {
        Log.i(TAG, "init " + appId + " channel " + channel + " platform " + sPlatformType);
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "session pause");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "session resume");
    }
}
