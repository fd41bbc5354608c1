/*
 * Holds the brand's settings in static fields that init fills from app resources. Until init runs,
 * they keep their defaults: 0, false, empty names and null keys. The getters return the same
 * values as the public fields.
 */
package tv.vhx.util;

import android.content.res.Resources;

import tv.vhx.R;

/**
 * The brand this build is made for, read once at start from res/values/branded.xml.
 * Fields and the getters beside them are the two call forms the app uses.
 */
public final class Branded {
    public static int siteId;
    public static long productId;
    public static int platformId;
    public static String appName = "";
    public static String ottVersion = "";
    public static boolean isFree;
    public static boolean isTestSite;
    public static boolean enableAnalyticsTools;
    public static String facebookAppId;
    public static String segmentWriteKey;
    public static long segmentHeartbeatFrequency;
    public static boolean segmentSendUserId;
    public static String branchKey;
    /**
     * A colour resource id, not a colour value, so it must be resolved through resources before it
     * is drawn.
     */
    public static final int focusColor = R.color.focus_color;
    /**
     * Private, unlike the other fields, so it is read only through getSiteDomain.
     */
    private static String siteDomain = "";

    private Branded() {}

    public static void init(Resources res) {
        siteId = res.getInteger(R.integer.branded_site_id);
        // getInteger returns an int that is widened to the long field, so product ids are limited
        // to the int range.
        productId = res.getInteger(R.integer.branded_product_id);
        platformId = res.getInteger(R.integer.branded_platform_id);
        appName = res.getString(R.string.app_name);
        ottVersion = res.getString(R.string.branded_ott_version);
        isFree = res.getBoolean(R.bool.branded_is_free);
        isTestSite = res.getBoolean(R.bool.branded_is_test_site);
        enableAnalyticsTools = res.getBoolean(R.bool.branded_enable_analytics_tools);
        // Blank resource strings for these three keys are stored as null, so callers test the
        // fields for null.
        facebookAppId = keyOrNull(res, R.string.branded_facebook_app_id);
        segmentWriteKey = keyOrNull(res, R.string.branded_segment_write_key);
        // Also read as an int and widened, so the frequency cannot exceed the int range.
        segmentHeartbeatFrequency = res.getInteger(R.integer.branded_segment_heartbeat_frequency);
        segmentSendUserId = res.getBoolean(R.bool.branded_segment_send_user_id);
        branchKey = keyOrNull(res, R.string.branded_branch_key);
        siteDomain = res.getString(R.string.branded_site_domain);
    }

    /** An analytics key; empty means the brand has none. */
    private static String keyOrNull(Resources res, int id) {
        String key = res.getString(id);
        return key.isEmpty() ? null : key;
    }

    public static String getAppName() { return appName; }

    public static boolean isFree() { return isFree; }

    public static boolean isPaid() { return !isFree; }

    public static String getSiteDomain() { return siteDomain; }
}
