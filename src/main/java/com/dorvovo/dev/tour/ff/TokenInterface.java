/*
 * Gives page JavaScript, through getToken, the currentUrl value that
 * FileChooserResultHandler.onComplete sets from a successful Task.
 */
package com.dorvovo.dev.tour.ff;

import android.webkit.JavascriptInterface;

public final class TokenInterface {
    public final MainActivity activity;

    public TokenInterface(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final String getToken() {
        // Returns an empty string, not null, until a Task has succeeded.
        String url = activity.currentUrl;
        return url == null ? "" : url;
    }
}
