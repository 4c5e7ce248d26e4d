package com.dorvovo.dev.tour.ff;

import android.view.View;

public final class ConnectivityRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean connected;

    public ConnectivityRunnable(MainActivity activity, boolean connected) {
        this.activity = activity;
        this.connected = connected;
    }

    @Override
    public final void run() {
        // A connected update leaves the screen, unless the no-internet screen shows: then it loads
        // the home page as its retry does. A loss cancels the pending retry and shows that screen.
        if (this.connected) {
            if (this.activity.noInternetOverlay.getVisibility() == View.VISIBLE) {
                new ClickActionListener(this.activity, 0).onClick(null);
            }
            return;
        }
        MainActivity mainActivity = this.activity;
        mainActivity.cancelPendingRetry();
        mainActivity.hideLinkUnavailable();
        mainActivity.showNoInternet();
    }
}
