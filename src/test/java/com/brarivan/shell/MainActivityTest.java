package com.brarivan.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PrintRecorder.class)
public class MainActivityTest {

    /** Plays the print service, which the host lacks, and records the job. */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        static String jobName;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            jobName = name;
            attributes = attrs;
            return null;
        }
    }

    private MainActivity activity;
    private ViewGroup content;
    private WebView webView;
    private WebViewClient client;
    private NativeBridge bridge;
    private ShadowContentResolver resolver;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        webView = (WebView) content.getChildAt(0);
        client = shadowOf(webView).getWebViewClient();
        bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface(NativeBridge.NAME);
        resolver = shadowOf(activity.getContentResolver());
        client.onPageStarted(webView, MainActivity.START_URL + "reports", null);
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    /** Saves through the bridge into MediaStore; returns the stored name, or null when nothing was stored. */
    private String save(String data, String mime, String name, ByteArrayOutputStream storage) {
        int before = resolver.getInsertStatements().size();
        resolver.registerOutputStream(Uri.parse("content://media/external/downloads/" + (before + 1)), storage);
        bridge.saveFile(data, mime, name);
        ShadowLooper.idleMainLooper();
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        return inserts.size() == before ? null
                : inserts.get(before).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME);
    }

    private String save(String mime, String name) {
        return save(base64("x"), mime, name, new ByteArrayOutputStream());
    }

    private void assertLastToast(int id) {
        assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startLoadsTheWebAppWithTheAppResources() {
        assertEquals(MainActivity.START_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals("Shell", activity.getString(R.string.app_name));
        TypedValue primary = new TypedValue();
        assertTrue(activity.getTheme().resolveAttribute(android.R.attr.colorPrimary, primary, true));
        assertEquals(activity.getColor(R.color.brand), primary.data);
    }

    @Test
    public void onlyTheAppOriginIsTrusted() {
        assertTrue(MainActivity.isAppUrl("https://app.example.com/reports?id=1"));
        assertFalse(MainActivity.isAppUrl(null));
        assertFalse(MainActivity.isAppUrl("https://other.example.org/"));
        assertFalse(MainActivity.isAppUrl("https://app.example.com@other.example.org/"));
        assertFalse(MainActivity.isAppUrl("http://app.example.com/"));
        assertFalse(MainActivity.isAppUrl("https://app.example.com:8443/"));
    }

    @Test
    public void bridgeIsJoinedAndThePageScriptInjected() {
        assertTrue(bridge != null);
        client.onPageFinished(webView, MainActivity.START_URL);
        assertEquals(NativeBridge.PAGE_SCRIPT, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void saveFileWritesDownloadsAndOpensTheViewer() {
        ByteArrayOutputStream storage = new ByteArrayOutputStream();
        assertEquals("report.pdf", save(base64("%PDF-1"), "application/pdf", "report", storage));
        assertEquals("%PDF-1", storage.toString());
        ContentValues done = resolver.getUpdateStatements().get(0).getContentValues();
        assertEquals(0, (int) done.getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertLastToast(R.string.download_saved);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://media/external/downloads/1", view.getData().toString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadsGoToThePageOrToDownloadManager() {
        shadowOf(webView).getDownloadListener().onDownloadStart(
                "blob:https://app.example.com/1f2e", "", "attachment; filename=\"sheet.csv\"", "text/csv", 0);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("fetch(\"blob:https:\\/\\/app.example.com\\/1f2e\")"));
        assertTrue(script.contains("\"sheet.csv\""));

        shadowOf(webView).getDownloadListener().onDownloadStart(
                "https://app.example.com/files/a.pdf", "", null, "application/pdf", 10);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertLastToast(R.string.download_started);
    }

    @Test
    public void shareOpensTheChooserOrSaysNoApp() {
        bridge.share("Title", "Body", "https://app.example.com/r");
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Body\nhttps://app.example.com/r", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.share("", "Body", "");
        ShadowLooper.idleMainLooper();
        assertLastToast(R.string.no_app_to_open);
    }

    @Test
    public void printSendsTheAppNameInA4() {
        PrintRecorder.jobName = null;
        bridge.print();
        ShadowLooper.idleMainLooper();
        assertEquals("Shell", PrintRecorder.jobName);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintRecorder.attributes.getMediaSize());
    }

    @Test
    public void offlineScreenRetriesTheWebApp() {
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", MainActivity.START_URL);
        ViewGroup offline = (ViewGroup) content.getChildAt(0);
        assertEquals(activity.getString(R.string.offline_title), ((TextView) offline.getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.offline_body), ((TextView) offline.getChildAt(1)).getText().toString());
        assertEquals(activity.getString(R.string.retry), ((TextView) offline.getChildAt(2)).getText().toString());
        offline.getChildAt(2).performClick();
        assertSame(webView, content.getChildAt(0));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void mimeTypesAreNormalizedOrRefused() {
        assertEquals("a.csv", save("Text/CSV; charset=utf-8", "a"));
        assertEquals("REPORT.PDF", save("", "REPORT.PDF"));
        assertEquals("application/pdf",
                resolver.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));
        assertNull(save("application/zip", "archive.zip"));
        assertLastToast(R.string.download_failed);
    }

    @Test
    public void fileNamesAreMadeSafe() {
        assertEquals("_.._etc_pass_word_.txt", save("text/plain", "/../etc\\pass\u0001word:"));
        assertEquals("document.txt", save("text/plain", ".profile"));
        assertEquals("x".repeat(80) + ".jpg", save("image/jpeg", "x".repeat(100)));
        assertEquals("Notes.CSV", save("text/csv", "Notes.CSV"));
    }

    @Test
    public void oversizedOrBadDataIsRefused() {
        assertNull(save("a".repeat(30 * 1024 * 1024 * 4 / 3 + 9), "text/plain", "big", new ByteArrayOutputStream()));
        assertLastToast(R.string.download_failed);
        ShadowToast.reset();
        assertNull(save("@@not base64@@", "text/plain", "bad", new ByteArrayOutputStream()));
        assertLastToast(R.string.download_failed);
    }

    @Test
    public void pagesOfAnotherSiteGetNoNativeActions() {
        client.onPageStarted(webView, "https://other.example.org/", null);
        assertNull(save("text/plain", "notes"));
        assertLastToast(R.string.download_failed);
        bridge.share("", "Body", "");
        PrintRecorder.jobName = null;
        bridge.print();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(PrintRecorder.jobName);
    }

    @Test
    public void beforeAndroidQFilesAreSharedThroughFileProvider() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            bridge.saveFile(base64("a,b"), "text/csv", "sheet");
            ShadowLooper.idleMainLooper();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "sheet.csv");
        assertEquals("a,b", new String(Files.readAllBytes(file.toPath())));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.brarivan.shell.files/downloads/sheet.csv", view.getData().toString());
        assertTrue(resolver.getInsertStatements().isEmpty());
    }
}
