/*
 * Each test drives the real MobileActivity under Robolectric, starting from an activity built
 * through setup(). find() takes the root's first child as the WebView and reads its WebViewClient
 * from the shadow, and the tests call that client directly to fake taps, page events and errors.
 * Results are read from the visibility of the progress and error views, from started intents and
 * from toasts. Anything that replaces the WebView, such as a retry after a render crash or a
 * recreate, leaves the fields on the old view, so find() must run again before they are used.
 */
package si.selnovel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class MobileActivityTest
{

    /**
     * The URL loaded at launch, and the one open_browser falls back to when no page start has been
     * recorded.
     */
    private static final String HOME = "https://mobile.vendor.example/";
    /**
     * A page on a second host that the activity also keeps inside the WebView, used as the page a
     * retry or a restore should come back to.
     */
    private static final String MENU = "https://gastro.vendor.example/menu";

    private ActivityController<MobileActivity> controller;
    private MobileActivity activity;
    private WebView web;
    private WebViewClient client;

    @Before
    public void start()
    {
        // setup() runs create, start and resume, so the views and the first load exist before any
        // test body runs.
        controller = Robolectric.buildActivity(MobileActivity.class).setup();
        find();
    }

    private void find()
    {
        activity = controller.get();
        // When WebView construction fails the first child is not a WebView, so web and client stay
        // null, which webViewCreationFailureAsksForUpdate checks.
        View child = root().getChildAt(0);
        web = child instanceof WebView ? (WebView) child : null;
        client = web == null ? null : shadowOf(web).getWebViewClient();
    }

    private ViewGroup root()
    {
        return activity.findViewById(R.id.mobile_root);
    }

    private boolean shows(int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Asserts the whole error state together: panel shown, progress hidden and the detail text
     * equal to the given string resource.
     */
    private void assertError(int detail)
    {
        assertTrue(shows(R.id.load_error));
        assertFalse(shows(R.id.page_progress));
        assertEquals(activity.getString(detail),
                ((TextView) activity.findViewById(R.id.load_error_detail)).getText().toString());
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
    }

    /**
     * Builds a bare GET request with no headers; mainFrame and gesture are the two flags the
     * activity's client branches on.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture)
    {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Fakes a user tap on a main-frame link; true means the activity kept the WebView from loading
     * it, false means the WebView loads it itself.
     */
    private boolean tap(String url)
    {
        return client.shouldOverrideUrlLoading(web, request(url, true, true));
    }

    /**
     * Only cancel() is overridden, so the cancelled flag shows whether the activity refused the
     * connection.
     */
    private static final class Handler extends SslErrorHandler
    {
        boolean cancelled;

        @Override
        public void cancel()
        {
            cancelled = true;
        }
    }

    private Handler sslError(String url)
    {
        Handler handler = new Handler();
        // The error carries no certificate, so only the URL decides which message, if any,
        // appears.
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, url));
        return handler;
    }

    private static WebResourceResponse response(int status)
    {
        // Null headers and body are enough, because only the status code is read by these tests.
        return new WebResourceResponse("text/html", "utf-8", status, "Status", null, null);
    }

    @Test
    public void launchLoadsHomeInLockedDownWebView()
    {
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse(settings.supportMultipleWindows());
        assertTrue(shows(R.id.page_progress));
        assertFalse(shows(R.id.load_error));
    }

    @Test
    public void navigationKeepsTrustedHostsAndSendsTappedLinksOut()
    {
        assertFalse(tap("https://mobile.vendor.example/news"));
        // An explicit default port still counts as the trusted host.
        assertFalse(tap("https://gastro.vendor.example:443/menu"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(tap("https://other.example/page"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://other.example/page", view.getDataString());
        assertTrue(tap("mailto:info@vendor.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(tap("tel:+38612345678"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // With this switch on, Robolectric makes startActivity throw ActivityNotFoundException
        // when nothing resolves the intent, and the activity answers with a toast instead of
        // crashing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(tap("https://other.example/page"));
        assertEquals(activity.getString(R.string.link_unavailable),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageLifecycleShowsLoadingThenChecksEngine()
    {
        client.onPageFinished(web, HOME);
        assertFalse(shows(R.id.page_progress));
        // Finishing a page starts a script check, and the answer "true" means the engine is
        // usable, so no panel appears.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shows(R.id.load_error));

        client.onPageStarted(web, HOME, null);
        assertTrue(shows(R.id.page_progress));
        // Progress 100 hides the spinner even before onPageFinished arrives.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(shows(R.id.page_progress));
        client.onPageFinished(web, HOME);
        // The answer "false" turns the same check into the update-required panel.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertError(R.string.webview_update_required);

        // A new start on a trusted host hides the panel again, while a start on a foreign host, as
        // after a redirect, shows the generic error.
        client.onPageStarted(web, HOME, null);
        assertTrue(shows(R.id.page_progress));
        assertFalse(shows(R.id.load_error));
        client.onPageStarted(web, "https://other.example/", null);
        assertError(R.string.load_error_detail);
    }

    @Test
    public void loadErrorsShowPanelWithTheirDetail()
    {
        // Twenty-five seconds without a finished page counts as a timeout;
        // minorErrorsLeavePanelHidden shows that 24 seconds does not, so the limit lies in
        // between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertError(R.string.load_error_detail);

        // Each retry hides the panel first, so every assertion below sees only the error raised
        // after it.
        click(R.id.retry_mobile);
        client.onReceivedError(web, request(HOME, true, false), null);
        assertError(R.string.load_error_detail);

        click(R.id.retry_mobile);
        // A main-frame 503 shows the panel, whereas a main-frame 404 does not, as
        // minorErrorsLeavePanelHidden checks.
        client.onReceivedHttpError(web, request(HOME, true, false), response(503));
        assertError(R.string.load_error_detail);

        click(R.id.retry_mobile);
        // A main-frame SSL error is cancelled and gets its own message.
        assertTrue(sslError(HOME).cancelled);
        assertError(R.string.secure_connection_error);
    }

    @Test
    public void retryReloadsAndRebuildsAfterRenderCrash()
    {
        client.onPageStarted(web, MENU, null);
        client.onReceivedError(web, request(MENU, true, false), null);
        // Retry reloads the last started URL, here MENU, not HOME.
        click(R.id.retry_mobile);
        assertEquals(MENU, shadowOf(web).getLastLoadedUrl());
        assertFalse(shows(R.id.load_error));
        assertTrue(shows(R.id.page_progress));

        WebView crashed = web;
        // Returning true tells the framework the crash was handled; the dead WebView is then
        // destroyed and removed from the root.
        assertTrue(client.onRenderProcessGone(crashed, null));
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        assertEquals(-1, root().indexOfChild(crashed));
        assertError(R.string.load_error_detail);

        click(R.id.retry_mobile);
        // Retry after a crash builds a fresh WebView, so find() must fetch it and its client
        // again.
        find();
        assertNotSame(crashed, web);
        assertEquals(MENU, shadowOf(web).getLastLoadedUrl());
        assertFalse(shows(R.id.load_error));
    }

    @Test
    public void openBrowserViewsLastStartedPage()
    {
        // open_browser sends the URL from the latest onPageStarted to an outside browser.
        client.onPageStarted(web, MENU, null);
        click(R.id.open_browser);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(MENU, intent.getDataString());
    }

    @Test
    public void backGoesBackInHistoryElseFinishes()
    {
        // With history, back calls goBack exactly once and keeps the activity open; without it,
        // the activity finishes.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void insetsPadRootAndAreConsumed()
    {
        // System bars give top 24 and bottom 48, the cutout gives left 30 and the keyboard gives
        // bottom 300.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .build();
        assertTrue(root().dispatchApplyWindowInsets(insets).isConsumed());
        // Each side takes the largest value of the three types: left 30, top 24, right 0, bottom
        // max(48, 300) = 300.
        assertEquals(30, root().getPaddingLeft());
        assertEquals(24, root().getPaddingTop());
        assertEquals(0, root().getPaddingRight());
        assertEquals(300, root().getPaddingBottom());
    }

    @Test
    public void stateRestoresWithoutHomeAndDestroyReleasesWebView()
    {
        // The history entry survives recreate, so the new WebView reloads MENU rather than
        // starting over at HOME.
        shadowOf(web).pushEntryToHistory(MENU);
        WebView old = web;
        controller.recreate();
        find();
        assertNotSame(old, web);
        assertEquals(MENU, shadowOf(web).getLastLoadedUrl());

        old = web;
        // Destroying the activity must destroy the WebView and detach it from the root.
        controller.destroy();
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertEquals(-1, root().indexOfChild(old));
    }

    /**
     * Makes every WebView construction throw, as on a device with no WebView provider.
     */
    @Implements(WebView.class)
    public static final class ShadowBrokenWebView
    {
        protected void __constructor__(Context context)
        {
            throw new IllegalStateException("no WebView provider");
        }
    }

    @Test
    @Config(shadows = ShadowBrokenWebView.class)
    public void webViewCreationFailureAsksForUpdate()
    {
        assertNull(web);
        assertError(R.string.webview_update_required);
    }

    @Test
    public void trustedUrlRules()
    {
        // Plain http, a non-default port, user info and the bare parent domain all fail the trust
        // check, so each of these loads is overridden.
        for (String url : new String[] {"http://mobile.vendor.example/",
                "https://mobile.vendor.example:8443/", "https://user@mobile.vendor.example/",
                "https://vendor.example/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url, true, false)));
        }
        // Upper-case letters in the host still count as trusted.
        assertFalse(client.shouldOverrideUrlLoading(web,
                request("https://MOBILE.Vendor.Example/", true, false)));
    }

    @Test
    public void otherSchemesUntappedAndSubFrameLinksAreDropped()
    {
        // Foreign schemes, untapped foreign links and sub-frame links are all blocked, and none of
        // them starts an activity.
        assertTrue(tap("ftp://other.example/file"));
        assertTrue(client.shouldOverrideUrlLoading(web,
                request("https://other.example/", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(web,
                request("https://other.example/", false, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void minorErrorsLeavePanelHidden()
    {
        // A sub-frame error, a main-frame 404, a sub-frame 500 and an SSL error on another host's
        // resource leave the panel hidden, though that SSL error is still cancelled.
        client.onReceivedError(web, request(HOME, false, false), null);
        client.onReceivedHttpError(web, request(HOME, true, false), response(404));
        client.onReceivedHttpError(web, request(HOME, false, false), response(500));
        assertTrue(sslError("https://cdn.vendor.example/x.js").cancelled);
        // Twenty-four seconds stays under the load timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertFalse(shows(R.id.load_error));
        assertTrue(shows(R.id.page_progress));
    }

    @Test
    public void replacedWebViewCallbacksAreIgnored()
    {
        WebView crashed = web;
        WebViewClient oldClient = client;
        client.onRenderProcessGone(crashed, null);
        click(R.id.retry_mobile);

        // Callbacks from the crashed WebView and its old clients change nothing, so the ignored
        // start never records MENU and open_browser still sends HOME.
        oldClient.onPageStarted(crashed, MENU, null);
        oldClient.onReceivedError(crashed, request(HOME, true, false), null);
        shadowOf(crashed).getWebChromeClient().onProgressChanged(crashed, 100);
        assertFalse(shows(R.id.load_error));
        assertTrue(shows(R.id.page_progress));
        click(R.id.open_browser);
        assertEquals(HOME, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
