package com.dorvovo.dev.tour.ff;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.internal.Intrinsics;

/**
 * Receives network changes from ConnectivityManager and hands each one to the UI thread with
 * runOnUiThread. Capability changes go through ConnectivityRunnable with a connected flag. A lost
 * network posts MainActionRunnable action 0 and an unavailable network posts action 1; both show
 * the no-internet screen.
 */
public final class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public ConnectivityCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(caps, "capabilities");
        // Both NET_CAPABILITY_INTERNET and NET_CAPABILITY_VALIDATED must be present
        // for the network to count as connected.
        boolean connected = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Example: a network that has INTERNET but lacks VALIDATED gives false, which cancels the
        // pending retry and shows the no-internet screen.
        MainActivity mainActivity = activity;
        mainActivity.runOnUiThread(new ConnectivityRunnable(mainActivity, connected));
    }

    @Override
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        MainActivity mainActivity = activity;
        mainActivity.runOnUiThread(new MainActionRunnable(mainActivity, 0));
    }

    @Override
    public final void onUnavailable() {
        MainActivity mainActivity = activity;
        mainActivity.runOnUiThread(new MainActionRunnable(mainActivity, 1));
    }
}
