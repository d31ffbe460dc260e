/*
 * Shows one site in a WebView, keeps navigation on two HTTPS hosts and passes other links to
 * outside apps. onCreate sets up the layout, insets and back handling. ensureWebView then builds
 * the view through createWebView, and loadMobile opens retryUrl. The WebViewClient callbacks
 * switch the screen between showLoading, which arms a 25-second timeout on root, and showError,
 * which cancels it. Callbacks from any WebView that is no longer the current one are ignored.
 * After a render-process crash, the next retry builds a fresh WebView.
 */
package si.selnovel.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

public final class MobileActivity extends Activity
{

    private static final String HOME_URL = "https://mobile.vendor.example/";
    private static final String MOBILE_HOST = "mobile.vendor.example";
    private static final String GASTRO_HOST = "gastro.vendor.example";
    private static final long LOAD_TIMEOUT_MS = 25_000L;

    /**
     * Starts at HOME_URL and is changed only in onPageStarted after isTrustedUrl passes, so the
     * retry and open_browser buttons always target one of the two hosts.
     */
    private String retryUrl = HOME_URL;
    private FrameLayout root;
    private ProgressBar progress;
    private View errorPanel;
    private TextView errorDetail;
    private WebView webView;

    /**
     * Posted on root by showLoading and cancelled by onPageFinished, showError and onDestroy, so
     * it fires only if a load neither finishes nor fails within LOAD_TIMEOUT_MS.
     */
    private final Runnable loadTimeout = () -> {
        if (webView != null) {
            webView.stopLoading();
        }

        showError(R.string.load_error_detail);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile);

        root = findViewById(R.id.mobile_root);
        progress = findViewById(R.id.page_progress);
        errorPanel = findViewById(R.id.load_error);
        errorDetail = findViewById(R.id.load_error_detail);

        // open_browser reads retryUrl when clicked, so it opens the last page that started, not
        // the home page.
        findViewById(R.id.retry_mobile).setOnClickListener(view -> loadMobile());
        findViewById(R.id.open_browser).setOnClickListener(view ->
                openExternal(Uri.parse(retryUrl)));

        // From API 30 the window draws edge to edge, so root pads itself by the bar, cutout and
        // keyboard insets and consumes them so children don't apply them again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return WindowInsets.CONSUMED;
            });
        }

        // From API 33 back goes through this dispatcher; older versions reach the same
        // navigateBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::navigateBack);
        }

        // When creation fails, ensureWebView has already shown the error panel.
        if (!ensureWebView()) {
            return;
        }

        // restoreState returns null when the bundle holds no WebView state; then, as on a fresh
        // start, retryUrl is loaded.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            loadMobile();
        }
    }

    private WebView createWebView()
    {
        WebView web = new WebView(this);
        web.setBackgroundColor(getColor(R.color.mobile_background));

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access, mixed content and extra windows are all turned off, so pages
        // cannot open popups or local files.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // CookieManager is shared by the process; only this view's third-party cookies are
        // refused.
        cookies.setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                Uri url = request.getUrl();
                // Returning false lets the WebView load a trusted URL itself; every other URL is
                // blocked, and only user-tapped main-frame links go to openExternal, so scripted
                // navigations elsewhere are dropped silently.
                if (isTrustedUrl(url)) {
                    return false;
                }

                if (request.isForMainFrame() && request.hasGesture()) {
                    openExternal(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Ignores a WebView that was replaced after a render crash.
                if (view != webView) {
                    return;
                }

                // A page that starts outside the allowed hosts is stopped and never shown.
                if (!isTrustedUrl(Uri.parse(url))) {
                    view.stopLoading();
                    showError(R.string.load_error_detail);
                    return;
                }

                retryUrl = url;
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // A finish event after a failure must not cancel the error state, and untrusted
                // pages were already stopped in onPageStarted.
                if (view != webView
                        || errorPanel.getVisibility() == View.VISIBLE
                        || !isTrustedUrl(Uri.parse(url))) {
                    return;
                }

                root.removeCallbacks(loadTimeout);
                progress.setVisibility(View.GONE);
                // Detects an outdated WebView engine.
                view.evaluateJavascript("typeof Object.hasOwn === 'function'", result -> {
                    // The callback runs later, so it rechecks that the same view is current, still
                    // on this URL and not in error; any result other than the string "true" counts
                    // as unsupported.
                    if (view == webView
                            && url.equals(view.getUrl())
                            && errorPanel.getVisibility() != View.VISIBLE
                            && !"true".equals(result)) {
                        showError(R.string.webview_update_required);
                    }
                });
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error)
            {
                if (view == webView && request.isForMainFrame()) {
                    showError(R.string.load_error_detail);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                    SslError error)
            {
                // Every certificate error is cancelled; the panel appears only when the failing
                // URL equals retryUrl, while other URLs are refused without changing the screen.
                handler.cancel();
                if (view == webView && retryUrl.equals(error.getUrl())) {
                    showError(R.string.secure_connection_error);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse errorResponse)
            {
                // Only main-frame 5xx responses count as failures; 4xx pages are displayed as
                // served.
                if (view == webView
                        && request.isForMainFrame()
                        && errorResponse.getStatusCode() >= 500) {
                    showError(R.string.load_error_detail);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
            {
                // Returning true reports the crash as handled; nulling webView makes the next
                // retry build a new view through ensureWebView.
                root.removeView(view);
                view.destroy();
                if (view == webView) {
                    webView = null;
                    showError(R.string.load_error_detail);
                }
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                if (view != webView) {
                    return;
                }

                progress.setProgress(newProgress);
                // The bar may hide here before onPageFinished; the timeout stays armed until that
                // callback.
                if (newProgress == 100) {
                    progress.setVisibility(View.GONE);
                }
            }
        });

        return web;
    }

    /**
     * Example: an https URL on MOBILE_HOST with no port or port 443 passes; the same URL over
     * http, on port 8443 or with user info fails. A null host fails both equalsIgnoreCase checks.
     */
    private static boolean isTrustedUrl(Uri url)
    {
        String host = url.getHost();
        return "https".equalsIgnoreCase(url.getScheme())
                && (MOBILE_HOST.equalsIgnoreCase(host) || GASTRO_HOST.equalsIgnoreCase(host))
                && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443);
    }

    private void openExternal(Uri url)
    {
        String scheme = url.getScheme();
        Intent intent;
        // Only https, mailto and tel are handed out; any other scheme is ignored, and https
        // requires a browsable target.
        if ("https".equalsIgnoreCase(scheme)) {
            intent = new Intent(Intent.ACTION_VIEW, url)
                    .addCategory(Intent.CATEGORY_BROWSABLE);
        } else if ("mailto".equalsIgnoreCase(scheme)) {
            intent = new Intent(Intent.ACTION_SENDTO, url);
        } else if ("tel".equalsIgnoreCase(scheme)) {
            intent = new Intent(Intent.ACTION_DIAL, url);
        } else {
            return;
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Shown when no installed app handles the intent.
            Toast.makeText(this, R.string.link_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean ensureWebView()
    {
        if (webView != null) {
            return true;
        }

        // Any RuntimeException while building the view is reported with webview_update_required,
        // and false stops the caller.
        try {
            webView = createWebView();
        } catch (RuntimeException ex) {
            showError(R.string.webview_update_required);
            return false;
        }

        // Index 0 puts the WebView beneath the progress bar and error panel in the FrameLayout.
        root.addView(webView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return true;
    }

    private void loadMobile()
    {
        if (!ensureWebView()) {
            return;
        }

        // showLoading comes before loadUrl so the timeout is armed for this load.
        showLoading();
        webView.loadUrl(retryUrl);
    }

    /**
     * Needs a non-null webView; loadMobile calls it after ensureWebView, and onPageStarted only
     * for the current view.
     */
    private void showLoading()
    {
        errorPanel.setVisibility(View.GONE);
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        // Removing first keeps a single pending timeout when loads follow each other.
        root.removeCallbacks(loadTimeout);
        root.postDelayed(loadTimeout, LOAD_TIMEOUT_MS);
    }

    private void showError(int detail)
    {
        root.removeCallbacks(loadTimeout);
        errorDetail.setText(detail);
        progress.setVisibility(View.GONE);
        // webView is null after a creation failure or render crash.
        if (webView != null) {
            // INVISIBLE keeps the view's layout while the error panel covers it.
            webView.setVisibility(View.INVISIBLE);
        }
        errorPanel.setVisibility(View.VISIBLE);
    }

    private void navigateBack()
    {
        // Leaves the activity only when there is no WebView or no history left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        navigateBack();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if (webView != null) {
            // Saves history so onCreate can restore it after recreation.
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop()
    {
        if (webView != null) {
            // Writes cookies to storage before the activity leaves the foreground.
            CookieManager.getInstance().flush();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Stops a pending timeout from calling showError on a destroyed activity.
        root.removeCallbacks(loadTimeout);
        if (webView != null) {
            root.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
