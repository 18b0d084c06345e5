package com.relnr.ecj.ceb.Utils;

import android.app.Activity;

/**
 * Stand-in for an ad SDK's activity lifecycle hooks (the SDK is not served here): they do nothing.
 */
public final class OtherUtil {

    public static void activityCreate(Activity activity) {
    }

    public static void activityPause(Activity activity) {
    }

    public static void activityResume(Activity activity) {
    }
}
