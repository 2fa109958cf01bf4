package com.dalvofen.melody200.bestsongs;

import android.content.Context;

/**
 * Screen facts from a context's resources.
 */
public class ScreenUtils {
    /**
     * True on a tablet-sized screen: a smallest width of 600dp or more.
     */
    public static boolean isTablet(Context context) {
        // Smallest width does not change on rotation, so the answer is stable.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in dp.
     */
    public static int getScreenWidth(Context context) {
        // Unlike isTablet, this changes with orientation.
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
