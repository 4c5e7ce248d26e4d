/*
 * Performs one MainActivity reaction chosen by an action code; callers post it with runOnUiThread
 * or mainHandler. Codes 0 and 1 come from a lost or unavailable network and show the no-internet
 * screen. Code 5 shows a toast when no app can open a link. Codes 2, 3, 4, 6 and any other code
 * call refreshConnectionState.
 */
package com.dorvovo.dev.tour.ff;

import android.widget.Toast;

public final class MainActionRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActionRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                // The timeout is cancelled before the screen switches, so a pending page timeout
                // does not run after the no-internet screen appears.
                mainActivity.cancelPendingRetry();
                mainActivity.hideLinkUnavailable();
                mainActivity.showNoInternet();
                return;

            case 1:
                mainActivity.cancelPendingRetry();
                mainActivity.hideLinkUnavailable();
                mainActivity.showNoInternet();
                return;

            case 2:
            case 3:
            case 4:
            case 6:
                // Code 2 is the page-load timeout, 3 an SSL error, 4 an HTTP error and 6 a
                // main-frame load error; all of them share the same refresh.
                MainActivity.refreshConnectionState(mainActivity);
                return;

            // Shows a short toast and leaves the page unchanged.
            case 5:
                Toast.makeText(mainActivity,
                        "\u098f\u0987 \u09b2\u09bf\u0982\u0995 \u0996\u09cb\u09b2\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09aa\u09cd\u09b0\u09af\u09bc\u09cb\u099c\u09a8\u09c0\u09af\u09bc \u0985\u09cd\u09af\u09be\u09aa \u0987\u09a8\u09b8\u09cd\u099f\u09b2 \u0995\u09b0\u09be \u09a8\u09c7\u0987",
                        Toast.LENGTH_SHORT).show();
                return;

            default:
                MainActivity.refreshConnectionState(mainActivity);
        }
    }
}
