/*
 * Hosts the Capacitor bridge, registers the push plugin and creates the notification channels
 * before the bridge starts, then hands WebView downloads to the system DownloadManager. Each
 * enqueued download id goes into pendingDownloads, and the completion receiver acts only on ids it
 * removes from that set, passing them to onDownloadFinished, which reads the status and opens the
 * saved file. Back presses are offered to the page's script first, then to WebView history, else
 * the task is backgrounded. The receiver registered in onCreate is unregistered in onDestroy.
 */
package app.rennero.work;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import app.rennero.push.capacitor.RenneroPushPlugin;

import com.getcapacitor.BridgeActivity;

import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {
    private BroadcastReceiver downloadReceiver;
    /**
     * Ids returned by enqueue, added by the download listener and removed by the completion
     * receiver, so only downloads started here are reported.
     */
    private final Set<Long> pendingDownloads = new HashSet<>();
    private static final String DOWNLOAD_DIR = "Rennero";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge, so the bridge includes this
        // plugin when it loads.
        registerPlugin(RenneroPushPlugin.class);
        // Runs before the bridge starts so the channels exist before any notification can be
        // posted; it does nothing below Android O.
        createChannels();
        super.onCreate(savedInstanceState);

        // Hand WebView downloads to DownloadManager, saving them under Download/Rennero/.
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                String fileName = fileName(url, contentDisposition, mimeType);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                        .setMimeType(mimeType)
                        .addRequestHeader("User-Agent", userAgent)
                        .setTitle(fileName)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, DOWNLOAD_DIR + "/" + fileName);
                DownloadManager dm = getSystemService(DownloadManager.class);
                if (dm != null) {
                    // Keeping the id lets the receiver tell this download's completion broadcast
                    // from those of other apps.
                    pendingDownloads.add(dm.enqueue(request));
                    Toast.makeText(this, "در حال دانلود: " + fileName, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any exception from parsing the URL, building the request or enqueuing it ends
                // here as a toast instead of escaping the listener.
                Toast.makeText(this, "دانلود ممکن نشد", Toast.LENGTH_LONG).show();
            }
        });
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                long downloadId = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // remove both tests and consumes the id, so a second broadcast for the same
                // download is ignored.
                if (!pendingDownloads.remove(downloadId)) return; // ignore downloads other than ours
                onDownloadFinished(downloadId);
            }
        };
        // Exported because the completion broadcast comes from the system download service, not
        // from this app.
        ContextCompat.registerReceiver(
            this,
            downloadReceiver,
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        );

        // Hardware/gesture Back first asks the web layer via window.__renneroBack():
        // "handled" means the web closed something itself; "exit" or no WebView history
        // sends the app to the background; otherwise the WebView goes back.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                final WebView webView = getBridge().getWebView();
                // The callback value is JSON-encoded, so string results arrive wrapped in double
                // quotes; a page without the hook yields "none" and falls through to the history
                // check.
                webView.evaluateJavascript("(window.__renneroBack ? window.__renneroBack() : 'none')", value -> {
                    if ("\"handled\"".equals(value)) {
                        return; // web already closed something
                    }
                    if ("\"exit\"".equals(value) || !webView.canGoBack()) {
                        // Moves the whole task to the background rather than finishing the
                        // activity, so the page state survives.
                        moveTaskToBack(true);
                    } else {
                        webView.goBack();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        if (downloadReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is ignored.
            try {
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException ignore) {}
        }
        super.onDestroy();
    }

    /**
     * Matches only the UTF-8 charset in upper or lower case with an empty language tag, capturing
     * up to the next semicolon. For attachment; filename*=UTF-8''a%20b.pdf it captures a%20b.pdf.
     * Other charsets fall through to the plain-name guess.
     */
    private static final Pattern FILENAME_STAR = Pattern.compile("filename\\*=(?:UTF-8|utf-8)''([^;]+)");

    // Prefer RFC 5987 filename*= (UTF-8) over the plain filename=.
    private static String fileName(String url, String contentDisposition, String mimeType) {
        if (contentDisposition != null) {
            Matcher m = FILENAME_STAR.matcher(contentDisposition);
            if (m.find()) {
                try {
                    // Example: "Q1%2F2+r.pdf" decodes to "Q1/2 r.pdf" and becomes "Q1_2 r.pdf".
                    // URLDecoder turns '+' into a space, and separators are replaced so the file
                    // stays inside Download/Rennero.
                    String decoded = URLDecoder.decode(m.group(1).trim(), "UTF-8")
                        .replaceAll("[\\\\/:*?\"<>|]", "_");
                    // An empty decoded name falls back to the guess below, and so does a malformed
                    // percent escape, through the catch.
                    if (!decoded.isEmpty()) return decoded;
                } catch (Exception ignore) {}
            }
        }
        // Builds the name from the plain filename= in the header, the URL path and the MIME type.
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    // Reports the result of one of our downloads and, on success, opens the saved file
    // with whatever app handles its type.
    private void onDownloadFinished(long downloadId) {
        DownloadManager dm = getSystemService(DownloadManager.class);
        if (dm == null) return;
        // Status starts as failed, so an empty cursor or a failing query is reported as a failed
        // download.
        String mime = "*/*", title = "";
        int status = DownloadManager.STATUS_FAILED;
        // try-with-resources closes the cursor even when a column lookup throws.
        try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (c != null && c.moveToFirst()) {
                status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                String mt = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
                if (mt != null) mime = mt;
                String t = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                if (t != null) title = t;
            }
        } catch (Exception ignore) {}
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            Toast.makeText(this, "دانلود ناموفق بود", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "ذخیره شد در Download/Rennero: " + title, Toast.LENGTH_LONG).show();
        Uri uri = dm.getUriForDownloadedFile(downloadId);
        // Without a content URI the saved-file toast is the only result.
        if (uri == null) return;
        // The read grant lets the viewing app open the content URI, which it could not read
        // otherwise.
        Intent open = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // ActivityNotFoundException means no installed app handles this MIME type; the file
            // stays in the download folder.
            startActivity(open);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "برنامه‌ای برای باز کردن این فایل نیست؛ در پوشه‌ی Download هست.", Toast.LENGTH_LONG).show();
        }
    }

    // Two notification channels: crm_work (default importance) and crm_urgent
    // (high importance, with vibration).
    public static final String CHANNEL_WORK = "crm_work";
    public static final String CHANNEL_URGENT = "crm_urgent";

    private void createChannels() {
        // Notification channels exist only from Android O (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel work = new NotificationChannel(
            CHANNEL_WORK,
            "کارها و یادآوری‌ها",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        work.setDescription("کار تازه، یادآوری مهلت، پاسخ و اطلاعیه");
        // Calling this on every launch is harmless, because an existing id is updated rather than
        // duplicated.
        nm.createNotificationChannel(work);

        NotificationChannel urgent = new NotificationChannel(
            CHANNEL_URGENT,
            "فوری",
            NotificationManager.IMPORTANCE_HIGH
        );
        urgent.setDescription("کار فوری یا عقب‌افتاده‌ی فوری — روی صفحه ظاهر می‌شود");
        urgent.enableVibration(true);
        nm.createNotificationChannel(urgent);
    }
}
