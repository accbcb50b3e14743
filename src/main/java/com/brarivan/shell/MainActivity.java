/*
 * Hosts the web app in a WebView with JavaScript and DOM storage turned on, and exposes a
 * NativeBridge to its pages. Each page start passes the page's URL to the bridge, and each
 * finished page runs NativeBridge.PAGE_SCRIPT. A load error swaps in an offline screen whose Retry
 * button restores the same WebView and reloads it. Downloads of blob: or data: URLs go to the
 * bridge; all others go to DownloadManager. isAppUrl compares a URL's origin with START_URL.
 */
package com.brarivan.shell;

import android.app.Activity;
import android.app.DownloadManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Shows the web app in a WebView and joins {@link NativeBridge} to its pages. */
public final class MainActivity extends Activity {

    /** The web app's start address. Pages on its origin (scheme, host and port) are trusted. */
    static final String START_URL = "https://app.example.com/";

    private WebView webView;
    private NativeBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        bridge = new NativeBridge(this, webView);
        // The bridge is registered before the first loadUrl so that the start page already sees
        // it.
        webView.addJavascriptInterface(bridge, NativeBridge.NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the URL as soon as a page starts, so the bridge knows which page is
                // calling before that page's scripts run.
                bridge.setCurrentUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript(NativeBridge.PAGE_SCRIPT, null);
            }

            /** Called for the main frame only. */
            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showOffline();
            }
        });
        webView.setDownloadListener(this::download);
        setContentView(webView);
        webView.loadUrl(START_URL);
    }

    static boolean isAppUrl(String url) {
        if (url == null) return false;
        Uri start = Uri.parse(START_URL);
        Uri page = Uri.parse(url);
        return start.getScheme().equalsIgnoreCase(page.getScheme())
                && start.getHost().equalsIgnoreCase(page.getHost())
                && start.getPort() == page.getPort();
    }

    private void download(String url, String userAgent, String contentDisposition, String mimeType, long length) {
        // For example, the header attachment; filename="sheet.csv" gives sheet.csv.
        String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        // DownloadManager only fetches HTTP and HTTPS URLs, and these URLs only resolve inside the
        // page, so the bridge reads them there instead.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            bridge.saveBlobFromPage(url, name);
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        getSystemService(DownloadManager.class).enqueue(request);
        Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
    }

    /**
     * Because webView stays in its field, Retry can put back the same instance with its settings
     * and bridge intact.
     */
    private void showOffline() {
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        screen.setBackgroundColor(getColor(R.color.canvas));
        TextView title = new TextView(this);
        title.setText(R.string.offline_title);
        title.setTextColor(getColor(R.color.ink));
        title.setTextSize(22);
        TextView body = new TextView(this);
        body.setText(R.string.offline_body);
        body.setTextColor(getColor(R.color.muted));
        Button retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setTextColor(getColor(R.color.surface));
        retry.setBackgroundColor(getColor(R.color.brand));
        retry.setOnClickListener((v) -> {
            setContentView(webView);
            webView.reload();
        });
        screen.addView(title);
        screen.addView(body);
        screen.addView(retry);
        setContentView(screen);
    }
}
