package com.dorvovo.dev.tour.ff;

public final class ConnectivityRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean connected;

    public ConnectivityRunnable(MainActivity activity, boolean connected) {
        this.activity = activity;
        this.connected = connected;
    }

    @Override
    public final void run() {
        // Connected updates do nothing. Only a loss cancels the pending retry and shows the
        // no-internet screen.
        if (this.connected) return;
        MainActivity mainActivity = this.activity;
        mainActivity.cancelPendingRetry();
        mainActivity.hideLinkUnavailable();
        mainActivity.showNoInternet();
    }
}
