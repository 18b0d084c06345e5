package com.relnr.ecj.ceb.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for an ad SDK's banner view: an empty view for the layout that never shows an ad; its
 * lifecycle calls do nothing.
 */
public class TSBannerAdViewEx extends View {

    public TSBannerAdViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
