/*
 * Hosts a full-screen WebView that loads a home page, with three inflated overlays (offline, link
 * unavailable, exit confirmation) stacked above it in one FrameLayout. Every overlay and load
 * decision rests on hasInternetConnection, which needs an active network that is both
 * internet-capable and validated. checkInternetAndLoad and showLinkUnavailable use that check to
 * pick an overlay or load the home URL. They also clear any retry runnable held in pendingRunnable
 * first. The page gets two JavaScript bridges, a file chooser whose result returns through
 * uploadCallback, and the FCM token as a DOM event. onCreate must build the overlays and
 * connectivityManager before any helper that touches them runs.
 */
package com.dorvovo.dev.tour.ff

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.messaging.FirebaseMessaging

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    @JvmField var currentUrl: String? = null
    lateinit var webView: WebView
    private lateinit var rootLayout: FrameLayout
    lateinit var noInternetOverlay: View
    lateinit var errorText: TextView
    private lateinit var linkUnavailableOverlay: View
    lateinit var exitConfirmOverlay: View
    private lateinit var connectivityManager: ConnectivityManager
    @JvmField val homeUrlProvider = HomeUrlSupplier()
    /**
     * Resolved from homeUrlProvider on first access and then cached; the cast throws
     * ClassCastException if the supplier returns anything but a String.
     */
    private val homeUrl: String by lazy { homeUrlProvider.invoke() as String }
    private var lastEventTime = 0L
    private val debounceDelay = 800L
    @JvmField var linkLoaded = false
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread where views may be
     * changed.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds, so 12_000 is twelve seconds.
     */
    @JvmField val linkTimeoutMillis = 12_000L
    /**
     * Only one retry runnable is tracked at a time, and it is kept so cancelPendingRetry can
     * remove it from mainHandler.
     */
    @JvmField var pendingRunnable: Runnable? = null

    // Remote logo address mapped to its bundled asset file
    @JvmField val logoUrls = mapOf(
        "https://i.postimg.cc/Fz6b18Nh/9bfe60b1-a122-4df1-8daf-886031b002ea.png" to "logo.png"
    )
    /**
     * Holds the WebView's pending file-chooser callback from picker launch until a result arrives;
     * every shown path sets it back to null after delivering one value.
     */
    @JvmField var uploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * registerForActivityResult must run before the activity reaches STARTED, which is why this is
     * a field initializer rather than a call inside onCreate.
     */
    @JvmField val activityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), FileChooserResultHandler(this))
    private val connectivityCallback = ConnectivityCallback(this)

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            runOnUiThread {
                if (!::webView.isInitialized) return@runOnUiThread

                val url = currentUrl
                when {
                    // A link page failed earlier: retry it
                    url != null && !linkLoaded -> {
                        hideLinkUnavailable()
                        webView.loadUrl(url)
                    }
                    // No link page yet: load the home page
                    url == null -> {
                        hideLinkUnavailable()
                        checkInternetAndLoad()
                    }
                    // A link page is already loaded: leave it as it is
                }
            }
        }

        override fun onLost(network: Network) {
            runOnUiThread {
                if (!::webView.isInitialized) return@runOnUiThread
                cancelPendingRetry()
                hideLinkUnavailable()
                checkInternetAndLoad()
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            runOnUiThread {
                if (!::webView.isInitialized) return@runOnUiThread
                if (!hasInternetConnection()) {
                    cancelPendingRetry()
                    hideLinkUnavailable()
                    checkInternetAndLoad()
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FrameLayout draws children in the order they are added, so the overlays added later sit
        // above the WebView.
        rootLayout = FrameLayout(this)
        setContentView(rootLayout)

        webView = WebView(this)
        rootLayout.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // LOAD_DEFAULT lets the WebView use its cache according to the HTTP cache headers.
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.overScrollMode = WebView.OVER_SCROLL_NEVER

        // These objects are exposed to every page this WebView loads as window.AndroidFCM and
        // window.AndroidDevice.
        webView.addJavascriptInterface(TokenInterface(this), "AndroidFCM")
        webView.addJavascriptInterface(DeviceIdInterface(this), "AndroidDevice")

        webView.webViewClient = AppWebViewClient(this)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Stored so the picker result can be delivered after the activity result comes
                // back.
                uploadCallback = filePathCallback

                // When the WebView gives no params, a generic openable-content picker is built
                // instead.
                val intent = fileChooserParams?.createIntent()
                    ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*", "*/*"))
                    }

                try {
                    activityLauncher.launch(intent, null)
                } catch (e: ActivityNotFoundException) {
                    // With no app able to handle the picker, null is delivered so the page's
                    // pending file request ends, and the callback is dropped.
                    uploadCallback?.onReceiveValue(null)
                    uploadCallback = null
                    return false
                }

                // Returning true tells the WebView that the callback will be invoked later.
                return true
            }
        }

        // Notification channel
        val channel = NotificationChannel(
            "oxn_high_priority",
            "OXN Tour Notifications",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Important updates from OXN Tour"
            enableLights(true)
            enableVibration(true)
        }
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists does not add a duplicate, so running this on
        // every onCreate leaves a single channel.
        manager.createNotificationChannel(channel)

        // Request the FCM registration token and hand it to the page
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(FileChooserResultHandler(this))
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // quote turns the token into a JSON string literal that is also valid
                    // JavaScript; a token like ab"c becomes "ab\"c" and cannot end the string
                    // early.
                    val token = JSONObject.quote(task.result)
                    // DOM events are not queued, so a page that registers its fcmToken listener
                    // after this runs never receives the token.
                    webView.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('fcmToken', { detail: $token }))",
                        null
                    )
                }
            }

        val inflater = LayoutInflater.from(this)

        // Inflated without attaching, then added with explicit match-parent params so the overlay
        // covers the whole WebView.
        noInternetOverlay = inflater.inflate(R.layout.no_internet_overlay, rootLayout, false)
        errorText = noInternetOverlay.findViewById(R.id.errorText)
        noInternetOverlay.findViewById<android.view.View>(R.id.tryAgainButton).setOnClickListener(ClickActionListener(this, 0))
        // Stays hidden until showNoInternet makes it visible.
        noInternetOverlay.visibility = View.GONE
        rootLayout.addView(noInternetOverlay, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        linkUnavailableOverlay = inflater.inflate(R.layout.link_unavailable_overlay, rootLayout, false)
        linkUnavailableOverlay.findViewById<android.view.View>(R.id.linkTryAgainButton).setOnClickListener(ClickActionListener(this, 1))
        linkUnavailableOverlay.visibility = View.GONE
        rootLayout.addView(linkUnavailableOverlay, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        exitConfirmOverlay = inflater.inflate(R.layout.exit_confirm_overlay, rootLayout, false)
        val cancelExitButton = exitConfirmOverlay.findViewById<android.view.View>(R.id.cancelExitButton)
        val confirmExitButton = exitConfirmOverlay.findViewById<android.view.View>(R.id.confirmExitButton)
        cancelExitButton.setOnClickListener(ClickActionListener(this, 2))
        confirmExitButton.setOnClickListener(ClickActionListener(this, 3))
        exitConfirmOverlay.visibility = View.GONE
        rootLayout.addView(exitConfirmOverlay, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // Must be assigned before the hasInternetConnection call just below, since that method
        // reads this lateinit field.
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        // Only the first load is decided here; later changes arrive through connectivityCallback.
        if (hasInternetConnection()) {
            webView.loadUrl(homeUrl)
        } else {
            showNoInternet()
        }

        // Registered after the first load decision and unregistered in onDestroy with the same
        // object.
        connectivityManager.registerDefaultNetworkCallback(connectivityCallback)

        // Back goes through WebView history first; with no history, presses toggle the exit
        // overlay, so the first press shows it and the second hides it.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (::webView.isInitialized && webView.canGoBack()) {
                    webView.goBack()
                } else if (exitConfirmOverlay.visibility == View.VISIBLE) {
                    exitConfirmOverlay.visibility = View.GONE
                } else {
                    exitConfirmOverlay.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * With one logo key K, quotedUrls becomes ['K']; with two keys A and B it becomes ['A', 'B'],
     * a JavaScript array literal spliced into the script.
     */
    fun rewriteHeroContainers(view: WebView?) {
        val targetView = view ?: return
        val quotedUrls = logoUrls.keys.joinToString(separator = "', '", prefix = "['", postfix = "']")

        // The script keeps only div.hero and div.logo_com elements whose onclick text contains one
        // of the URLs. It moves each one into a new anchor inserted at the element's old position,
        // and skips elements that have no parent.
        targetView.evaluateJavascript(
            """
            (() => {
                const targetUrls = $quotedUrls;
                const containers = Array.from(document.querySelectorAll('div.hero, div.logo_com'));

                containers.forEach((container) => {
                    const href = container.getAttribute('onclick') || '';
                    const matchesUrl = targetUrls.some((url) => href.includes(url));

                    if (!matchesUrl) {
                        return;
                    }

                    if (container.dataset.oxnWrapped === 'true') {
                        return;
                    }

                    const wrapper = document.createElement('a');
                    wrapper.href = '#';
                    wrapper.setAttribute('aria-label', 'OXN Tour');
                    wrapper.dataset.oxnWrapped = 'true';

                    const parent = container.parentNode;
                    if (!parent) {
                        return;
                    }

                    parent.insertBefore(wrapper, container);
                    wrapper.appendChild(container);
                });
            })();
            """.trimIndent(),
            null
        )
    }

    // Shows the link overlay when online, otherwise falls back to the offline overlay
    private fun showLinkUnavailable() {
        // Cleared first so a queued retry cannot run after this decision and override the overlay
        // chosen here.
        cancelPendingRetry()
        // Being offline takes precedence: the link overlay is hidden and the offline overlay is
        // shown instead.
        if (!hasInternetConnection()) {
            hideLinkUnavailable()
            showNoInternet()
            return
        }
        // Returns early when the overlay is already visible, so repeated calls do not reorder the
        // views again.
        if (linkUnavailableOverlay.visibility == View.VISIBLE) return
        linkUnavailableOverlay.visibility = View.VISIBLE
        // bringToFront moves it above the other overlays, whatever order they were added in.
        linkUnavailableOverlay.bringToFront()
    }

    companion object {
        @JvmStatic
        fun refreshConnectionState(activity: MainActivity) = activity.showLinkUnavailable()
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelPendingRetry()
        // Must be the same instance passed to registerDefaultNetworkCallback in onCreate, or the
        // unregister call does not match it.
        connectivityManager.unregisterNetworkCallback(connectivityCallback)
    }

    /**
     * Can be called any number of times; with nothing pending it only sets the field to null.
     */
    fun cancelPendingRetry() {
        pendingRunnable?.let { runnable ->
            mainHandler.removeCallbacks(runnable)
        }
        pendingRunnable = null
    }

    fun hideLinkUnavailable() {
        linkUnavailableOverlay.visibility = View.GONE
    }

    /**
     * Returns early when no request is pending, so a second result is ignored. RESULT_OK yields
     * the parsed Uris, while any other code such as RESULT_CANCELED delivers null, which the
     * WebView treats as a cancelled choice.
     */
    private fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        val callback = uploadCallback ?: return
        val results = if (resultCode == RESULT_OK) {
            WebChromeClient.FileChooserParams.parseResult(resultCode, data)
        } else {
            null
        }
        callback.onReceiveValue(results)
        uploadCallback = null
    }

    fun hasInternetConnection(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        // Both flags are required, so a captive-portal network that has INTERNET but is not yet
        // VALIDATED counts as offline.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * When online this always reloads the home URL and discards whatever page was showing.
     */
    private fun checkInternetAndLoad() {
        if (hasInternetConnection()) {
            hideNoInternet()
            hideLinkUnavailable()
            webView.loadUrl(homeUrl)
        } else {
            showNoInternet()
        }
    }

    fun showNoInternet() {
        // errorText is hidden on every show, so only the overlay's fixed content appears.
        errorText.visibility = View.GONE
        noInternetOverlay.visibility = View.VISIBLE
        noInternetOverlay.bringToFront()
    }

    private fun hideNoInternet() {
        noInternetOverlay.visibility = View.GONE
    }
}
