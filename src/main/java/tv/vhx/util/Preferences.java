package tv.vhx.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.List;
import java.util.UUID;

import com.valrebex.player.core.TextTrack;

import tv.vhx.R;
import tv.vhx.api.models.customer.Customer;
import tv.vhx.video.playback.preferences.PlaybackSpeed;

/** The app's settings and signed-in user, kept in SharedPreferences. */
public class Preferences {
    private static final Gson gson = new Gson();
    private final SharedPreferences prefs;
    private final String defaultBaseUrl;

    public Preferences(Context context) {
        // One private file holds every setting below.
        prefs = context.getSharedPreferences("vhx_preferences", Context.MODE_PRIVATE);
        defaultBaseUrl = context.getString(R.string.default_base_url);
    }

    private String string(String key) { return prefs.getString(key, null); }

    /**
     * apply() writes in the background; the new value is readable at once. A null value removes
     * the key.
     */
    private void put(String key, String value) { prefs.edit().putString(key, value).apply(); }

    /** The API base URL (setting `baseUrl`). */
    public String getBaseUrl() { String url = string("baseUrl"); return url != null ? url : defaultBaseUrl; }

    public void setBaseUrl(String baseUrl) { put("baseUrl", baseUrl); }

    /**
     * Signed in means a stored user id; the access token is not checked.
     */
    public boolean isLoggedIn() { return getUserId() != null; }

    public String getUserId() { return string("userId"); }

    public void setUserId(String userId) { put("userId", userId); }

    /** The API access token of the signed-in user, sent as the Authorization bearer. */
    public String getAccessToken() { return string("accessToken"); }

    public void setAccessToken(String accessToken) { put("accessToken", accessToken); }

    public String getUserEmail() { return string("userEmail"); }

    public void setUserEmail(String userEmail) { put("userEmail", userEmail); }

    public String getUserName() { return string("userName"); }

    public void setUserName(String userName) { put("userName", userName); }

    /** The email typed in the subscription flow, offered again on its next steps. */
    public String getSubscriptionEmail() { return string("subscriptionEmail"); }

    public void setSubscriptionEmail(String subscriptionEmail) { put("subscriptionEmail", subscriptionEmail); }

    /**
     * Made once, then reused on every launch until the app's data is cleared.
     */
    public String getRandomDeviceId() {
        String id = string("randomDeviceId");
        if (id == null) {
            id = UUID.randomUUID().toString();
            put("randomDeviceId", id);
        }
        return id;
    }

    /**
     * Stored as Gson JSON. setCustomer(null) removes the entry, so this then returns null.
     */
    public Customer getCustomer() { String json = string("customer"); return json == null ? null : gson.fromJson(json, Customer.class); }

    public void setCustomer(Customer customer) { put("customer", customer == null ? null : gson.toJson(customer)); }

    /**
     * No setter here. Both default to false when never stored.
     */
    public boolean getSsoEnabled() { return prefs.getBoolean("ssoEnabled", false); }

    public boolean getMarketingOptInDefault() { return prefs.getBoolean("marketingOptInDefault", false); }

    /**
     * Continuous playback defaults to on.
     */
    public boolean getContinuousPlayback() { return prefs.getBoolean("continuousPlayback", true); }

    public void setContinuousPlayback(boolean value) { prefs.edit().putBoolean("continuousPlayback", value).apply(); }

    public boolean getLoopVideos() { return prefs.getBoolean("loopVideos", false); }

    public void setLoopVideos(boolean value) { prefs.edit().putBoolean("loopVideos", value).apply(); }

    public PlaybackSpeed getPlaybackSpeed() {
        String name = string("playbackSpeed");
        // Stored by enum name. Renaming a constant makes valueOf throw for a value saved earlier.
        return name == null ? PlaybackSpeed.NORMAL : PlaybackSpeed.valueOf(name);
    }

    public void setPlaybackSpeed(PlaybackSpeed speed) { put("playbackSpeed", speed.name()); }

    /**
     * The text track chosen for the video when it is still among its tracks; the default CC track
     * when none was ever chosen; null when captions were turned off for it.
     */
    public String getTextTrackId(long videoId, List<TextTrack> textTracks, TextTrack defaultCcTrack) {
        // Kept per video under "textTrack." plus the video id.
        String chosen = string("textTrack." + videoId);
        // Only a video never set falls back to the default CC track.
        if (chosen == null) return defaultCcTrack == null ? null : defaultCcTrack.getId();
        for (TextTrack track : textTracks) {
            // A stored choice that matches none of the current track ids gives null, not the
            // default.
            if (chosen.equals(track.getId())) return chosen;
        }
        return null;
    }

    /** Saves the viewer's text track for the video; null (captions off) is kept as such. */
    public void setTextTrackId(long videoId, String textTrackId) { put("textTrack." + videoId, textTrackId == null ? "" : textTrackId); }
}
