/*
 * Drives MainActivity under Robolectric to check how its WebView screen reacts to connectivity,
 * page load timing and load errors, back presses, file choosing, the JavaScript bridge and links
 * with other schemes. Every test calls launch first, which sets the shadow network state before
 * setup, then keeps the activity, its WebView and the WebViewClient the activity installed. Tests
 * feed callbacks straight into that client, the chrome client or the connectivity shadow. They
 * then run the paused main looper with idle or idleFor, so posted and delayed work runs before
 * overlay visibility is asserted. Network state lives in the shared ConnectivityManager shadow, so
 * setOnline between steps changes what the activity sees on its next check.
 */
package com.dorvovo.dev.tour.ff;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAGE = "https://example.org/page";

    /**
     * Kept past setup so the destroy test can drive pause, stop and destroy on the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * The client the activity registered, read back from the WebView shadow, so tests can call its
     * callbacks directly as the WebView would.
     */
    private WebViewClient client;

    /**
     * The application's ConnectivityManager, the same service the activity queries, so shadow
     * changes made here are what the activity reads.
     */
    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    /**
     * With validated false, the capabilities hold neither INTERNET nor VALIDATED, which these
     * tests treat as offline; true adds both and is treated as online.
     */
    private static NetworkCapabilities capabilities(boolean validated) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (validated) {
            shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED);
        }
        return caps;
    }

    /**
     * Replaces the capabilities reported for the current active network, so later lookups by the
     * activity see the new state.
     */
    private static void setOnline(boolean online) {
        shadowOf(connectivity()).setNetworkCapabilities(connectivity().getActiveNetwork(), capabilities(online));
    }

    /**
     * Runs every task already due on the paused main looper; delayed tasks whose time has not come
     * stay queued, which is why the timeout test uses idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setOnline must run before setup so the activity's first connectivity check sees the chosen
     * state; the final idle flushes work posted during creation, such as the token script.
     */
    private void launch(boolean online) {
        setOnline(online);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.webView;
        client = shadowOf(webView).getWebViewClient();
        idle();
    }

    /**
     * The link overlay is reached as the parent of its try-again button, which holds only while
     * that button sits directly inside the overlay layout.
     */
    private View linkOverlay() {
        return (View) activity.findViewById(R.id.linkTryAgainButton).getParent();
    }

    /**
     * Both arguments are View visibility constants, in practice VISIBLE or GONE.
     */
    private void assertOverlays(int noInternet, int link) {
        assertEquals(noInternet, activity.noInternetOverlay.getVisibility());
        assertEquals(link, linkOverlay().getVisibility());
    }

    // Compares without printing the address
    private void assertLoadedHome() {
        assertTrue(new HomeUrlSupplier().invoke().equals(shadowOf(webView).getLastLoadedUrl()));
    }

    /**
     * Only the URL and the main-frame flag vary, since those are the inputs the tests change; the
     * other members return fixed plain values.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Always reports ERROR_HOST_LOOKUP.
     */
    private static WebResourceError loadError() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host lookup"; }
        };
    }

    /**
     * Only the status code varies; headers and body are null.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "UTF-8", status, "Status", null, null);
    }

    @Test
    public void startOnlineLoadsHomeWithOverlaysHidden() {
        launch(true);
        assertLoadedHome();
        assertOverlays(View.GONE, View.GONE);
        assertEquals(View.GONE, activity.exitConfirmOverlay.getVisibility());
    }

    /**
     * Offline at start, nothing is loaded, and the error text stays hidden until a retry fails.
     */
    @Test
    public void startOfflineShowsNoInternet() {
        launch(false);
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertOverlays(View.VISIBLE, View.GONE);
        assertEquals(View.GONE, activity.errorText.getVisibility());
    }

    /**
     * The first click while offline reveals the error text but keeps the overlay; once online, the
     * same button hides both and loads home.
     */
    @Test
    public void noInternetTryAgain() {
        launch(false);
        View button = activity.findViewById(R.id.tryAgainButton);
        button.performClick();
        assertEquals(View.VISIBLE, activity.errorText.getVisibility());
        assertOverlays(View.VISIBLE, View.GONE);

        setOnline(true);
        button.performClick();
        assertEquals(View.GONE, activity.errorText.getVisibility());
        assertOverlays(View.GONE, View.GONE);
        assertLoadedHome();
    }

    /**
     * Finishing a page must cancel the timer, so 12 s after a finished load nothing shows. For a
     * page that only starts, nothing shows at 11 s, and the overlay appears at 11 + 1 = 12 s,
     * which fixes the timeout at 12 seconds.
     */
    @Test
    public void linkOverlayShowsWhenPageHasNotFinishedIn12Seconds() {
        launch(true);
        client.onPageStarted(webView, PAGE, null);
        client.onPageFinished(webView, PAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertOverlays(View.GONE, View.GONE);

        client.onPageStarted(webView, PAGE, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.GONE, linkOverlay().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertOverlays(View.GONE, View.VISIBLE);
    }

    /**
     * A subframe load error, a main-frame 200 passed to the HTTP-error callback and a subframe 500
     * are all ignored; only the main-frame 400 shows the overlay. After hideLinkUnavailable, a
     * main-frame load error shows it again.
     */
    @Test
    public void linkOverlayShowsOnMainFrameErrorsOnly() {
        launch(true);
        client.onReceivedError(webView, request(PAGE, false), loadError());
        client.onReceivedHttpError(webView, request(PAGE, true), response(200));
        client.onReceivedHttpError(webView, request(PAGE, false), response(500));
        idle();
        assertOverlays(View.GONE, View.GONE);

        client.onReceivedHttpError(webView, request(PAGE, true), response(400));
        idle();
        assertOverlays(View.GONE, View.VISIBLE);

        activity.hideLinkUnavailable();
        client.onReceivedError(webView, request(PAGE, true), loadError());
        idle();
        assertOverlays(View.GONE, View.VISIBLE);
    }

    @Test
    public void sslErrorCancelsLoadAndShowsLinkOverlay() {
        launch(true);
        boolean[] cancelled = {false};
        // Records whether cancel was called; proceed is not overridden, so the test only observes
        // cancel.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The cast picks the SslError constructor that takes an SslCertificate.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, PAGE));
        idle();
        assertTrue(cancelled[0]);
        assertOverlays(View.GONE, View.VISIBLE);
    }

    /**
     * The page started online, but an error that arrives after connectivity drops shows the
     * no-internet overlay rather than the link overlay.
     */
    @Test
    public void loadErrorOfflineShowsNoInternetInstead() {
        launch(true);
        setOnline(false);
        client.onReceivedError(webView, request(PAGE, true), loadError());
        idle();
        assertOverlays(View.VISIBLE, View.GONE);
    }

    @Test
    public void linkTryAgainLoadsHomeAndClearsHistoryWhenItFinishes() {
        launch(true);
        // Adds a page to history, so there is something for clearHistory to clear.
        webView.loadUrl(PAGE);
        client.onReceivedError(webView, request(PAGE, true), loadError());
        idle();
        activity.findViewById(R.id.linkTryAgainButton).performClick();
        assertOverlays(View.GONE, View.GONE);
        assertLoadedHome();
        // History is not cleared at the click; only the next onPageFinished clears it.
        assertFalse(shadowOf(webView).wasClearHistoryCalled());

        client.onPageFinished(webView, PAGE);
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    /**
     * The retry button checks connectivity again and switches to the no-internet overlay when
     * offline.
     */
    @Test
    public void linkTryAgainOfflineShowsNoInternet() {
        launch(true);
        client.onReceivedError(webView, request(PAGE, true), loadError());
        idle();
        setOnline(false);
        activity.findViewById(R.id.linkTryAgainButton).performClick();
        assertOverlays(View.VISIBLE, View.GONE);
    }

    /**
     * With history, back calls goBack once and leaves the exit overlay hidden. Without history,
     * back shows the exit overlay, and a second back hides it rather than exiting.
     */
    @Test
    public void backGoesBackThenTogglesExitOverlay() {
        launch(true);
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(View.GONE, activity.exitConfirmOverlay.getVisibility());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, activity.exitConfirmOverlay.getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, activity.exitConfirmOverlay.getVisibility());
    }

    /**
     * Cancel only hides the overlay; confirm calls finish on the activity.
     */
    @Test
    public void exitOverlayCancelHidesAndConfirmFinishes() {
        launch(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.findViewById(R.id.cancelExitButton).performClick();
        assertEquals(View.GONE, activity.exitConfirmOverlay.getVisibility());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.findViewById(R.id.confirmExitButton).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * createIntent hands back whatever chooser intent is passed, null included, and the mode is
     * always MODE_OPEN.
     */
    private static WebChromeClient.FileChooserParams fileParams(Intent chooser, String... acceptTypes) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return acceptTypes; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return chooser; }
        };
    }

    /**
     * Shows the chooser through the activity's own WebChromeClient and checks that the
     * started-for-result intent matches via filterEquals, which compares action, type and data but
     * not extras. It then delivers the result and requires the callback to fire exactly once,
     * returning its value, which may be null.
     */
    private Uri[] chooseFile(int resultCode, Intent data) {
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, fileParams(chooser, "image/*")));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(chooser.filterEquals(started.intent));

        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        assertEquals(1, received.size());
        return received.get(0);
    }

    /**
     * A RESULT_OK with a data URI reaches the page as a one-element array holding that URI.
     */
    @Test
    public void chosenFileReachesPage() {
        launch(true);
        Uri file = Uri.parse("content://media/photo.jpg");
        assertArrayEquals(new Uri[]{file}, chooseFile(Activity.RESULT_OK, new Intent().setData(file)));
    }

    /**
     * A cancelled result gives null even when data is attached, and RESULT_OK with no data intent
     * gives null too.
     */
    @Test
    public void cancelledOrEmptyChooserSendsNull() {
        launch(true);
        assertNull(chooseFile(Activity.RESULT_CANCELED, new Intent().setData(Uri.parse("content://media/a"))));
        assertNull(chooseFile(Activity.RESULT_OK, null));
    }

    // AppWebChromeClient offers each of a page's accept types, a file extension among them
    @Test
    public void handlerChooserOffersEveryAcceptType() {
        launch(true);
        // The params return null from createIntent here, so the intent checked below is one the
        // client builds from the accept types itself.
        assertTrue(new AppWebChromeClient(activity).onShowFileChooser(webView, uris -> { }, fileParams(null, "image/*", ".pdf")));
        // The started intent wraps the request; the content intent itself sits in its
        // EXTRA_INTENT.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", asked.getType());
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, asked.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void bridgeGivesTokenAndDeviceId() {
        launch(true);
        // The bridge objects are registered under the names AndroidFCM and AndroidDevice.
        TokenInterface fcm = (TokenInterface) shadowOf(webView).getJavascriptInterface("AndroidFCM");
        DeviceIdInterface device = (DeviceIdInterface) shadowOf(webView).getJavascriptInterface("AndroidDevice");
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), fcm.getToken());
        // The ID is written after launch yet still returned, so getDeviceId reads ANDROID_ID at
        // call time.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b8c1d");
        assertEquals("5f2b8c1d", device.getDeviceId());
    }

    @Test
    public void bridgeFallsBackBeforeTokenAndWithoutDeviceId() {
        launch(true);
        activity.currentUrl = null; // as before the token arrives
        assertEquals("", ((TokenInterface) shadowOf(webView).getJavascriptInterface("AndroidFCM")).getToken());
        DeviceIdInterface device = (DeviceIdInterface) shadowOf(webView).getJavascriptInterface("AndroidDevice");
        // Both a null ID and a whitespace-only one give "unknown".
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("unknown", device.getDeviceId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "  ");
        assertEquals("unknown", device.getDeviceId());
    }

    @Test
    public void tokenReachesPageAsEvent() {
        launch(true);
        // The token is JSON-quoted, so the test expects it in the script as a quoted string
        // literal. The stub's Task is already complete, so the script runs during launch's idle.
        String token = JSONObject.quote(FirebaseMessaging.getInstance().getToken().getResult());
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("'fcmToken'") && script.contains(token));
    }

    @Test
    public void notificationChannelHasHighImportance() {
        launch(true);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The channel must already exist once launch returns.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("oxn_high_priority").getImportance());
    }

    @Test
    public void logoServedFromAssetsAndContainersWrapped() throws Exception {
        launch(true);
        // Takes any one key of logoUrls; the test needs only one logo URL.
        String logo = activity.logoUrls.keySet().iterator().next();
        WebResourceResponse response = client.shouldInterceptRequest(webView, request(logo, false));
        assertEquals("image/png", response.getMimeType());
        // The path is relative to the module directory, which the test run uses as its working
        // directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/logo.png")), response.getData().readAllBytes());
        // Another URL ending in the same file name is not intercepted, so the match is on the
        // whole URL.
        assertNull(client.shouldInterceptRequest(webView, request("https://example.org/logo.png", false)));

        client.onPageFinished(webView, PAGE);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The script injected at page finish must name both container selectors and the logo URL.
        assertTrue(script.contains("div.hero, div.logo_com") && script.contains(logo));
    }

    @Test
    public void otherSchemeOpensInAnotherApp() {
        launch(true);
        // An https URL stays in the WebView; the tel URL is taken over and handed to another app.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(PAGE, true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+8801700000000", true)));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:+8801700000000", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The WebView's last loaded URL is still home, so the tel link was never loaded in the
        // WebView.
        assertLoadedHome();
    }

    @Test
    public void otherSchemeWithoutAppShowsToast() {
        launch(true);
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no app
        // resolves the intent; the client still returns true and shows a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:someone@example.org", true)));
        idle();
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkLostUnavailableOrUnvalidatedShowsNoInternet() {
        launch(true);
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity()).getNetworkCallbacks().iterator().next();
        Network network = connectivity().getActiveNetwork();
        Runnable[] events = {() -> callback.onLost(network), callback::onUnavailable,
                () -> callback.onCapabilitiesChanged(network, capabilities(false))};
        // Each round resets the overlay and connection state and starts a page to arm the timeout,
        // so every event is checked on its own.
        for (Runnable event : events) {
            activity.noInternetOverlay.setVisibility(View.GONE);
            MainActivity.refreshConnectionState(activity);
            client.onPageStarted(webView, PAGE, null);
            event.run();
            idle();
            // Each of the three events clears the pending timeout as well as showing the
            // no-internet overlay.
            assertNull(activity.pendingRunnable);
            assertOverlays(View.VISIBLE, View.GONE);
        }
    }

    @Test
    public void validatedNetworkChangeLeavesScreen() {
        launch(true);
        client.onPageStarted(webView, PAGE, null);
        shadowOf(connectivity()).getNetworkCallbacks().iterator().next()
                .onCapabilitiesChanged(connectivity().getActiveNetwork(), capabilities(true));
        idle();
        // A validated change leaves the started page's timeout armed and shows neither overlay.
        assertNotNull(activity.pendingRunnable);
        assertOverlays(View.GONE, View.GONE);
    }

    @Test
    public void destroyCancelsTimeoutAndUnregistersCallback() {
        launch(true);
        client.onPageStarted(webView, PAGE, null);
        // Destroy must both drop the pending timeout and unregister the network callback, leaving
        // the shadow with no callbacks.
        controller.pause().stop().destroy();
        assertNull(activity.pendingRunnable);
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
    }
}
