package com.dorvovo.dev.tour.ff;

import android.provider.Settings;
import android.webkit.JavascriptInterface;

import kotlin.text.StringsKt;

public final class DeviceIdInterface {
    public final MainActivity activity;

    public DeviceIdInterface(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Exposed to page JavaScript. Returns ANDROID_ID, or "unknown" when it is null, when StringsKt.isBlank
     * accepts it, or when the lookup throws.
     */
    @JavascriptInterface
    public final String getDeviceId() {
        try {
            String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null) {
                if (StringsKt.isBlank(id)) {
                    id = null;
                }
                if (id != null) {
                    return id;
                }
            }
        } catch (Exception ignored) {
        }
        return "unknown";
    }
}
