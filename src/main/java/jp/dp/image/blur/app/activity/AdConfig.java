package jp.dp.image.blur.app.activity;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Ad mode kept in the default preferences: -10 no ads, 10 personalised, anything else
 * non-personalised.
 */
public class AdConfig {

    private static final String KEY_AD_MODE = "ad_mode";

    // getAdMode
    public static int getAdMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_AD_MODE, 0);
    }
}
