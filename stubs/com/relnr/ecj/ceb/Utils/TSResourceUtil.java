package com.relnr.ecj.ceb.Utils;

import android.content.Context;

/**
 * Stand-in for an ad SDK's resource helper: resolves a view id by name in the app's resources.
 */
public final class TSResourceUtil {

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
