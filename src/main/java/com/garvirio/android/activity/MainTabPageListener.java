/*
 * Saves the index of each page the main ViewPager2 selects in AppPreferences, under
 * "Settings.mainActivityTab".
 */
package com.garvirio.android.activity;

import androidx.viewpager2.widget.ViewPager2;

import app.context.AppPreferences;

final class MainTabPageListener extends ViewPager2.OnPageChangeCallback {
    @Override
    public final void onPageSelected(int i) {
        AppPreferences.getInstance().getSettingsManager();
        AppPreferences.getInstance().put(i, "Settings.mainActivityTab");
    }
}
