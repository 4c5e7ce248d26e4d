package com.dorvovo.dev.tour.ff;

import android.view.View;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

/**
 * Handles clicks on MainActivity overlay buttons, with the behaviour chosen by the action code
 * given at construction. Action 0 retries from the no-internet screen and action 1 retries after a
 * link failure. Action 2 hides the exit confirmation, and any other code finishes the activity.
 * ConnectivityRunnable also calls onClick(null) with action 0, and no branch reads the view
 * argument.
 */
public final class ClickActionListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ClickActionListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                // Without a connection the overlay stays and only the error text is shown.
                if (mainActivity.hasInternetConnection()) {
                    View textView = mainActivity.errorText;
                    // A missing view throws UninitializedPropertyAccessException with the field
                    // name, which ends the click.
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("errorText");
                        throw null;
                    }
                    textView.setVisibility(View.GONE);

                    View overlay = mainActivity.noInternetOverlay;
                    if (overlay == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("noInternetOverlay");
                        throw null;
                    }
                    overlay.setVisibility(View.GONE);

                    WebView webView = mainActivity.webView;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    // The home URL is taken from homeUrlProvider at each click.
                    webView.loadUrl((String) mainActivity.homeUrlProvider.invoke());
                } else {
                    View textView2 = mainActivity.errorText;
                    if (textView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("errorText");
                        throw null;
                    }
                    textView2.setVisibility(View.VISIBLE);
                }
                return;

            case 1:
                if (mainActivity.hasInternetConnection()) {
                    mainActivity.hideLinkUnavailable();
                    // Setting linkLoaded before loadUrl makes AppWebViewClient.onPageFinished
                    // clear history once this load ends.
                    mainActivity.linkLoaded = true;
                    WebView webView2 = mainActivity.webView;
                    if (webView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    webView2.loadUrl((String) mainActivity.homeUrlProvider.invoke());
                    return;
                }
                // When offline, the link-failure view is swapped for the no-internet screen.
                mainActivity.hideLinkUnavailable();
                mainActivity.showNoInternet();
                return;

            case 2:
                View exitOverlay = mainActivity.exitConfirmOverlay;
                if (exitOverlay == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("exitConfirmOverlay");
                    throw null;
                }
                exitOverlay.setVisibility(View.GONE);
                return;

            default:
                // Any code outside 0 to 2 closes the activity.
                mainActivity.finish();
        }
    }
}
