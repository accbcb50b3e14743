/*
 * Gives the web page native file saving, sharing and A4 printing through a JavaScript interface,
 * with an injected script that redirects download-link clicks, navigator.share and window.print
 * into it. A blob: or data: download is read in the page as a base64 data URL, passed to saveFile,
 * checked against size and MIME limits, decoded, given a sanitised name and written to Downloads
 * or an app folder, then announced with a toast and opened in a viewer. The volatile currentUrl
 * field, updated through setCurrentUrl, gates every action except saveFailed, which only shows the
 * failure toast.
 */
package com.brarivan.shell;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Native capabilities exposed to the web app as a {@code @JavascriptInterface}.
 * Saving, sharing and printing only act while the current page is an app URL.
 */
final class NativeBridge {

    /** Name the bridge is registered under; the page script calls {@code window.HSWSNative}. */
    static final String NAME = "HSWSNative";

    /** Upper bound on the decoded size of a saved file. */
    private static final int MAX_FILE_BYTES = 30 * 1024 * 1024;

    /**
     * Allowlist of savable MIME types and the extension each one gets. No extension is a suffix of
     * another, so the unordered iteration in normalizeMime cannot match two entries. A file named
     * ".jpeg" matches none of them.
     */
    private static final Map<String, String> EXTENSIONS = Map.of(
            "application/pdf", ".pdf",
            "text/csv", ".csv",
            "text/plain", ".txt",
            "image/png", ".png",
            "image/jpeg", ".jpg",
            "image/webp", ".webp");

    /**
     * Script injected into the page:
     *
     * <ul>
     *   <li>Clicks on anchors with a {@code download} attribute and a blob: or data: URL
     *       are intercepted; the bytes are read in the page and passed to
     *       {@link #saveFile} as base64.</li>
     *   <li>{@code navigator.share} is routed to the native share sheet and
     *       {@code navigator.canShare} always reports true.</li>
     *   <li>{@code window.print} is routed to native A4 printing.</li>
     * </ul>
     */
    static final String PAGE_SCRIPT =
            "(() => {\n"
            + "  if (window.__hswsShell || !window.HSWSNative) return;\n"
            + "  window.__hswsShell = true;\n"
            + "  const bridge = window.HSWSNative;\n"
            + "  const save = (href, name) => fetch(href).then((r) => r.blob()).then((blob) => new Promise((resolve, reject) => {\n"
            + "    const reader = new FileReader();\n"
            + "    reader.onload = () => resolve([blob, String(reader.result)]);\n"
            + "    reader.onerror = reject;\n"
            + "    reader.readAsDataURL(blob);\n"
            + "  })).then(([blob, data]) => bridge.saveFile(data.slice(data.indexOf(',') + 1), blob.type || '', name || ''))\n"
            + "    .catch(() => bridge.saveFailed());\n"
            + "  const inPage = (a) => a && a.hasAttribute('download') && /^(blob|data):/.test(a.href || '');\n"
            + "  const click = HTMLAnchorElement.prototype.click;\n"
            + "  HTMLAnchorElement.prototype.click = function () {\n"
            + "    if (inPage(this)) { save(this.href, this.getAttribute('download')); return; }\n"
            + "    return click.call(this);\n"
            + "  };\n"
            + "  document.addEventListener('click', (event) => {\n"
            + "    const a = event.target instanceof Element ? event.target.closest('a[download]') : null;\n"
            + "    if (inPage(a)) { event.preventDefault(); save(a.href, a.getAttribute('download')); }\n"
            + "  }, true);\n"
            + "  navigator.share = (data) => { bridge.share(String((data && data.title) || ''), String((data && data.text) || ''), String((data && data.url) || '')); return Promise.resolve(); };\n"
            + "  navigator.canShare = () => true;\n"
            + "  window.print = () => bridge.print();\n"
            + "})();";

    private final MainActivity activity;
    private final WebView webView;
    /**
     * Volatile because WebView runs the bridge methods on its own background thread, while
     * setCurrentUrl is called from elsewhere.
     */
    private volatile String currentUrl;

    NativeBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Callers must keep this in step with the page that is loaded, because every gated bridge
     * method checks this value.
     */
    void setCurrentUrl(String url) {
        this.currentUrl = url;
    }

    /**
     * Delegates to MainActivity.isAppUrl, so whatever that check accepts controls saving, sharing
     * and printing.
     */
    private boolean trusted() {
        return MainActivity.isAppUrl(currentUrl);
    }

    /** Reads a blob: or data: URL inside the page and hands its bytes to {@link #saveFile}. */
    void saveBlobFromPage(String url, String filename) {
        // This runs the same fetch-and-encode steps as the save helper in PAGE_SCRIPT, but from
        // the native side.
        if (!trusted()) return;
        // JSONObject.quote makes each value a JSON string literal, which is also valid JavaScript,
        // so quotes or backslashes in the URL or name cannot end the string early.
        String escapedUrl = JSONObject.quote(url);
        String escapedName = JSONObject.quote(filename);
        // The reader yields "data:<type>;base64,<payload>", and slicing after the first comma
        // keeps only the payload. For example, "data:text/csv;base64,YSxi" becomes "YSxi".
        webView.evaluateJavascript(
                "fetch(" + escapedUrl + ").then((r) => r.blob())"
                        + ".then((b) => new Promise((ok, no) => { const f = new FileReader(); f.onload = () => ok([b, String(f.result)]); f.onerror = no; f.readAsDataURL(b); }))"
                        + ".then(([b, d]) => HSWSNative.saveFile(d.slice(d.indexOf(',') + 1), b.type || '', " + escapedName + "))"
                        + ".catch(() => HSWSNative.saveFailed());",
                null);
    }

    @JavascriptInterface
    public void saveFile(String base64, String mimeType, String filename) {
        // Base64 length is about 4/3 of the byte count, so the limit is 31457280 * 4 / 3 + 8 =
        // 41943048 characters. This rejects oversized input before it is decoded.
        if (!trusted() || base64 == null || base64.length() > MAX_FILE_BYTES * 4 / 3 + 8) {
            saveFailed();
            return;
        }
        // MIME is resolved before decoding so that an unsupported type fails without allocating
        // the byte array.
        String mime = normalizeMime(mimeType, filename);
        if (mime == null) {
            saveFailed();
            return;
        }
        byte[] bytes;
        try {
            // DEFAULT accepts line breaks in the input and throws IllegalArgumentException on
            // malformed padding or characters.
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            saveFailed();
            return;
        }
        String name = safeFileName(filename, mime);
        try {
            final Uri uri;
            // Android 10 and later write through MediaStore into the shared Downloads collection.
            // Earlier releases use the app-specific folder, shared through FileProvider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = saveToDownloads(bytes, name, mime);
            } else {
                uri = saveToAppFolder(bytes, name);
            }
            // The toast and activity launch need the UI thread, and this method is running on the
            // bridge thread.
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, R.string.download_saved, Toast.LENGTH_SHORT).show();
                openFile(uri, mime);
            });
        } catch (IOException | RuntimeException e) {
            saveFailed();
        }
    }

    @JavascriptInterface
    public void saveFailed() {
        // Also called by the page script's catch handler, so failures inside the page report the
        // same toast.
        activity.runOnUiThread(() -> Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_SHORT).show());
    }

    @JavascriptInterface
    public void share(String title, String text, String url) {
        if (!trusted()) return;
        // Text and URL are joined with a newline only when both are present. For example, "Report"
        // plus "u" gives "Report\nu", and an empty text gives just "u".
        StringBuilder body = new StringBuilder();
        if (text != null && !text.isEmpty()) body.append(text);
        if (url != null && !url.isEmpty()) {
            if (body.length() > 0) body.append('\n');
            body.append(url);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        if (title != null && !title.isEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, title);
        activity.runOnUiThread(() -> {
            try {
                // The chooser is started on the UI thread, and a missing share target shows a
                // toast instead of throwing.
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void print() {
        if (!trusted()) return;
        // The print adapter is created from the WebView, whose methods must be called on the UI
        // thread.
        activity.runOnUiThread(() -> {
            PrintManager manager = activity.getSystemService(PrintManager.class);
            String name = activity.getString(R.string.app_name);
            manager.print(name, webView.createPrintDocumentAdapter(name),
                    new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
        });
    }

    private static String normalizeMime(String mimeType, String filename) {
        // Parameters and case are dropped. For example, "Text/CSV; charset=utf-8" becomes
        // "text/csv".
        String mime = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        if (EXTENSIONS.containsKey(mime)) return mime;
        // Unknown type: fall back to the file name's extension.
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        // With an unknown type such as "application/octet-stream", the name "report.PDF" still
        // resolves to "application/pdf". If nothing matches, the method returns null and the save
        // fails.
        for (Map.Entry<String, String> known : EXTENSIONS.entrySet()) {
            if (name.endsWith(known.getValue())) return known.getKey();
        }
        return null;
    }

    private static String safeFileName(String filename, String mime) {
        String extension = EXTENSIONS.get(mime);
        // Path separators, reserved characters and control characters become underscores. A
        // leading dot then forces "document", so "../x" becomes ".._x" and then "document".
        String base = filename == null ? "" : filename.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (base.isEmpty() || base.startsWith(".")) base = "document";
        // Truncation happens before the extension check, so the result can be 80 characters plus
        // the extension, and a cut-off extension is added again.
        if (base.length() > 80) base = base.substring(0, 80);
        // The comparison is case-insensitive, so "Q1.CSV" keeps its name instead of becoming
        // "Q1.CSV.csv".
        return base.toLowerCase(Locale.ROOT).endsWith(extension) ? base : base + extension;
    }

    private Uri saveToDownloads(byte[] bytes, String name, String mime) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        values.put(MediaStore.Downloads.MIME_TYPE, mime);
        // IS_PENDING keeps the entry hidden from other apps until the bytes are written and the
        // flag is cleared below.
        values.put(MediaStore.Downloads.IS_PENDING, 1);
        Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("Downloads unavailable");
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new IOException("Downloads unavailable");
            out.write(bytes);
        }
        values.clear();
        values.put(MediaStore.Downloads.IS_PENDING, 0);
        activity.getContentResolver().update(uri, values, null, null);
        return uri;
    }

    private Uri saveToAppFolder(byte[] bytes, String name) throws IOException {
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null || (!directory.exists() && !directory.mkdirs())) {
            throw new IOException("Downloads unavailable");
        }
        File file = new File(directory, name);
        // An existing file with the same name is truncated and overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // The authority must match the FileProvider declared for the package, or getUriForFile
        // throws IllegalArgumentException, which saveFile catches.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
    }

    private void openFile(Uri uri, String mime) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, mime);
        // The read grant lets the viewer open the content URI, and NEW_TASK allows the launch
        // outside an activity task stack. If no viewer exists, the file stays saved and nothing
        // else happens.
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(view);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
