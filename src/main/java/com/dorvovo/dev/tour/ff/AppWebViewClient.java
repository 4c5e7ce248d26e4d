/*
 * Follows the page-load lifecycle of the main WebView and reports failures to MainActivity. Each
 * page start arms a timeout by posting MainActionRunnable action 2 on mainActivity.mainHandler
 * after linkTimeoutMillis. A finished page cancels that timeout, hides the link-unavailable view
 * and rewrites hero containers. Main-frame load errors, HTTP errors of 400 and above, and SSL
 * errors post MainActionRunnable actions onto the UI thread. Requests whose URL is a key of
 * logoUrls are served from bundled assets, and links that are not http or https are handed to
 * other apps.
 */
package com.dorvovo.dev.tour.ff;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class AppWebViewClient extends WebViewClient {
    final MainActivity mainActivity;

    public AppWebViewClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        super.onPageFinished(view, url);

        // Cancelling first stops the start-time timeout from firing after a successful load.
        mainActivity.cancelPendingRetry();
        mainActivity.hideLinkUnavailable();
        mainActivity.rewriteHeroContainers(view);

        // linkLoaded is set by a retry click (ClickActionListener action 1), so history is cleared
        // once after that load and back navigation cannot return to pages seen before the retry.
        if (mainActivity.linkLoaded) {
            view.clearHistory();
            mainActivity.linkLoaded = false;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        super.onPageStarted(view, url, favicon);

        // Cancelling before posting keeps only one timeout pending when pages start in a row; the
        // runnable is stored so cancelPendingRetry can remove it.
        mainActivity.cancelPendingRetry();
        MainActionRunnable runnable = new MainActionRunnable(mainActivity, 2);
        mainActivity.pendingRunnable = runnable;
        mainActivity.mainHandler.postDelayed(runnable, mainActivity.linkTimeoutMillis);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(error, "error");
        super.onReceivedError(view, request, error);
        // Errors on subresources such as images or scripts are ignored; only a failed top-level
        // document reaches the activity.
        if (request.isForMainFrame()) {
            mainActivity.runOnUiThread(new MainActionRunnable(mainActivity, 6));
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(errorResponse, "errorResponse");
        super.onReceivedHttpError(view, request, errorResponse);
        // Status codes below 400, redirects included, do not count as failures.
        if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
            mainActivity.runOnUiThread(new MainActionRunnable(mainActivity, 4));
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(handler, "handler");
        Intrinsics.checkNotNullParameter(error, "error");
        // Cancelling refuses the load on any certificate problem, and action 3 then refreshes the
        // connection state.
        handler.cancel();
        mainActivity.runOnUiThread(new MainActionRunnable(mainActivity, 3));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        String url = request.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(url, "toString(...)");

        // The full URL string, query included, must equal a logoUrls key exactly.
        String assetName = mainActivity.logoUrls.get(url);
        // Returning super's result lets WebView fetch the request normally.
        return assetName != null ? interceptAsset(assetName) : super.shouldInterceptRequest(view, request);
    }

    private final WebResourceResponse interceptAsset(String assetName) {
        try {
            // Every intercepted asset is labelled image/png; if opening it throws, null lets
            // WebView load the original URL.
            return new WebResourceResponse("image/png", "UTF-8", mainActivity.getAssets().open(assetName));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        String lowerScheme = scheme == null ? null : scheme.toLowerCase(Locale.ROOT);
        // A null scheme fails both comparisons too, so it is handed to the VIEW intent.
        if (!Intrinsics.areEqual(lowerScheme, "http") && !Intrinsics.areEqual(lowerScheme, "https")) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                // NEW_TASK lets the target app open in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                mainActivity.runOnUiThread(new MainActionRunnable(mainActivity, 5));
            }
            // Returning true stops WebView from loading the URL itself, whether or not an app was
            // found; action 5 shows a toast when none was.
            return true;
        } else {
            // http and https links stay inside the WebView.
            return false;
        }
    }
}
