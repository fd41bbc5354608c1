/*
 * Classifies the device once in init and keeps the result in static fields. Until init runs, type
 * stays PHONE, isFireTv stays false, and the saved context is null.
 */
package tv.vhx.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

/**
 * The kind of device the app runs on: television UI mode is TV, smallest width >= 600dp is TABLET,
 * else PHONE. Set at start from the configuration.
 */
public final class Device {
    public enum Type { PHONE, TABLET, TV }

    public static Type type = Type.PHONE;
    public static boolean isFireTv;
    private static Context context;

    private Device() {}

    public static void init(Context appContext) {
        context = appContext;
        Configuration configuration = appContext.getResources().getConfiguration();
        UiModeManager uiModeManager = (UiModeManager) appContext.getSystemService(Context.UI_MODE_SERVICE);
        // The device counts as a TV when either the UiModeManager or the configuration's uiMode
        // reports television. Masking keeps only the mode type bits, so night-mode flags don't
        // affect the check.
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                || (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            type = Type.TV;
        } else if (configuration.smallestScreenWidthDp >= 600) {
            type = Type.TABLET;
        } else {
            type = Type.PHONE;
        }
        // Set independently of type: a Fire TV is also classified by the checks above.
        isFireTv = appContext.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    public static Type getType() { return type; }

    public static boolean isTv() { return type == Type.TV; }

    public static boolean isTablet() { return type == Type.TABLET; }

    /**
     * Read from the saved context on each call, so it follows rotation. Calling it before init
     * throws a NullPointerException.
     */
    public static int getOrientation() { return context.getResources().getConfiguration().orientation; }
}
