/*
 * Fills a RunningAppProcessInfo with this process's importance through getMyMemoryState and checks
 * for IMPORTANCE_FOREGROUND alone, so visible or service states count as background.
 */
package com.priterex.android.essentialkit.utilities;

import android.app.ActivityManager;
import android.content.Context;

public class ApplicationUtil {

    /** 1 while the app is in the foreground, else 0. */
    public static int getAppState(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? 1 : 0;
    }
}
