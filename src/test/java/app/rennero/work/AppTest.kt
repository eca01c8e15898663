/*
 * Robolectric tests of the launched activity: the Capacitor bridge with its push plugin, the
 * notification channels, WebView downloads handed to DownloadManager and their completion
 * broadcasts, Back routed through the page, and the notification permission request. Each test
 * instance launches a fresh activity through Device.launch. The fields hold shadows of the WebView
 * and DownloadManager, so tests can call the download listener, read enqueued requests and answer
 * scripts directly. ShadowDownloadManagerWithMediaType replaces DownloadManager's shadow for the
 * whole class, so completion handling can read a download's media type.
 */
package app.rennero.work

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.database.Cursor
import android.database.CursorWrapper
import android.os.Environment
import android.os.Looper
import android.webkit.URLUtil
import app.rennero.push.capacitor.RenneroPushPlugin
import kotlin.streams.jdk8.StreamsKtExternalSyntheticApiModelOutline0
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDownloadManagerWithMediaType::class])
class AppTest {
    /**
     * Fields initialise in order, and the activity must exist before its bridge's WebView can be
     * shadowed.
     */
    private val controller = Device.launch()
    private val activity = controller.get()
    private val app = RuntimeEnvironment.getApplication()
    private val webView = shadowOf(activity.bridge.webView)
    /**
     * getRequest(n) on this shadow returns the nth enqueued request, and the tests rely on that
     * index matching the download id.
     */
    private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))

    @Test
    fun launchStartsTheBridgeWithRenneroPushAndLoadsThePage() {
        assertEquals(RenneroPushPlugin::class.java, activity.bridge.getPlugin("RenneroPush").instance.javaClass)
        assertEquals("https://localhost", webView.lastLoadedUrl)
    }

    @Test
    fun launchCreatesTheWorkAndUrgentChannels() {
        val manager = activity.getSystemService(NotificationManager::class.java)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("crm_work").importance)
        val urgent = manager.getNotificationChannel("crm_urgent")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, urgent.importance)
        assertTrue(urgent.shouldVibrate())
    }

    /**
     * Invokes the WebView's download listener as the page would, with a fixed user agent and a
     * content length of 10.
     */
    private fun download(url: String, disposition: String?, mimeType: String) =
        webView.downloadListener.onDownloadStart(url, "UA/1", disposition, mimeType, 10)

    @Test
    fun downloadGoesToDownloadManagerUnderRenneroOrGivesTheFailureToast() {
        // The encoded name Q1%2F2+r.pdf must be saved as Q1_2 r.pdf: the decoded slash becomes an
        // underscore and the plus becomes a space.
        download("https://rennero.app/files/7", "attachment; filename*=UTF-8''Q1%2F2+r.pdf", "application/pdf")
        val request = shadowOf(downloads.getRequest(0))
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertEquals(File(folder, "Rennero/Q1_2 r.pdf").path, request.destination.path)
        assertEquals("application/pdf", request.mimeType)
        // The WebView's user agent must travel with the request as its User-Agent header.
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "UA/1" })
        assertEquals("در حال دانلود: Q1_2 r.pdf", ShadowToast.getTextOfLatestToast())

        download("https://rennero.app/files/list.csv", "attachment; filename=list.csv", "text/csv")
        // With only a plain filename, the request title must equal what URLUtil.guessFileName
        // gives for the same arguments.
        val guessed = URLUtil.guessFileName("https://rennero.app/files/list.csv", "attachment; filename=list.csv", "text/csv")
        assertEquals(guessed, shadowOf(downloads.getRequest(1)).title)

        // DownloadManager.Request accepts only http and https URIs, so a blob URL must end in the
        // failure toast.
        download("blob:https://localhost/4f2a", null, "application/pdf")
        assertEquals("دانلود ممکن نشد", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Sends the completion broadcast for download id, then runs the main looper so the receiver
     * has handled it before the test asserts.
     */
    private fun finish(id: Long) {
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun finishedDownloadOfOursIsOpenedOrReported() {
        // Enqueues f0.pdf, f1.pdf and f2.pdf as requests 0, 1 and 2. The first two are marked
        // successful and the third failed.
        for (n in 0..2) download("https://rennero.app/files/$n", "attachment; filename*=UTF-8''f$n.pdf", "application/pdf")
        shadowOf(downloads.getRequest(0)).status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(downloads.getRequest(1)).status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(downloads.getRequest(2)).status = DownloadManager.STATUS_FAILED

        finish(0)
        assertEquals("ذخیره شد در Download/Rennero: f0.pdf", ShadowToast.getTextOfLatestToast())
        // The successful download is opened with ACTION_VIEW, its type is read through the
        // shadow's media-type column, and read permission is granted on its URI.
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", open.action to open.type)
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // From here startActivity throws when no activity resolves the intent, which gives the
        // toast for download 1.
        shadowOf(app).checkActivities(true)
        finish(1)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("برنامه‌ای برای باز کردن این فایل نیست"))
        finish(2)
        assertEquals("دانلود ناموفق بود", ShadowToast.getTextOfLatestToast())

        val toasts = ShadowToast.shownToastCount()
        // Finishing id 0 a second time, and an id never enqueued, must show no toast.
        finish(0)
        finish(42)
        assertEquals(toasts, ShadowToast.shownToastCount())
        // Destroying the activity must also unregister the completion receiver.
        controller.pause().stop().destroy()
        assertFalse(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) })
    }

    /** Presses Back and hands the page's answer to `window.__renneroBack()` back to the activity. */
    private fun back(answer: String, canGoBack: Boolean = false) {
        webView.setCanGoBack(canGoBack)
        activity.onBackPressedDispatcher.onBackPressed()
        // The page's reply arrives JSON-encoded, so its quotes are part of the answer string.
        webView.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
    }

    @Test
    fun backAsksThePageFirst() {
        // With history available, "handled" does nothing, 'none' calls goBack once, and "exit"
        // moves the task back without another goBack.
        back("\"handled\"", canGoBack = true)
        assertEquals(false to 0, shadowOf(activity).isTaskMovedToBack to webView.goBackInvocations)
        back("'none'", canGoBack = true)
        assertEquals(false to 1, shadowOf(activity).isTaskMovedToBack to webView.goBackInvocations)
        back("\"exit\"", canGoBack = true)
        assertEquals(true to 1, shadowOf(activity).isTaskMovedToBack to webView.goBackInvocations)
    }

    @Test
    fun backWithoutHistorySendsTheTaskBack() {
        // With no history, the answer none moves the task to the back instead of calling goBack.
        back("\"none\"")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun requestPermissionAnswersGrantedOrRequestsIt() {
        val page = Page(activity)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // When already granted, the answer carries granted true.
        assertTrue(page.call("requestPermission").getJSONObject("data").getBoolean("granted"))
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val answer = page.call("requestPermission").getJSONObject("data")
        // When denied, the answer has granted false and requested true, and the activity has asked
        // for POST_NOTIFICATIONS.
        assertEquals(false to true, answer.getBoolean("granted") to answer.getBoolean("requested"))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun streamsHelpersCallThroughToTheJdk() {
        val lengths = object : ClassValue<Int>() {
            override fun computeValue(type: Class<*>) = type.simpleName.length
        }
        assertEquals(6, StreamsKtExternalSyntheticApiModelOutline0.getCachedCtor(lengths, String::class.java))
        assertTrue(runCatching { StreamsKtExternalSyntheticApiModelOutline0.newSniHostName("bad..host") }.isFailure)
        assertFalse(StreamsKtExternalSyntheticApiModelOutline0.newCompletableFuture().isDone)
    }
}

/** Robolectric's DownloadManager has no COLUMN_MEDIA_TYPE; the device's answers the request's type. */
@Implements(DownloadManager::class)
class ShadowDownloadManagerWithMediaType : ShadowDownloadManager() {
    /**
     * Wraps the stock shadow's cursor. COLUMN_MEDIA_TYPE maps to index MEDIA_TYPE, and every other
     * column passes through unchanged.
     */
    @Implementation
    public override fun query(query: DownloadManager.Query): Cursor = object : CursorWrapper(super.query(query)) {
        override fun getColumnIndexOrThrow(name: String) =
            if (name == DownloadManager.COLUMN_MEDIA_TYPE) MEDIA_TYPE else super.getColumnIndexOrThrow(name)

        // For that index, the value is the MIME type of the enqueued request whose URI equals this
        // row's COLUMN_URI. first throws if no request matches.
        override fun getString(index: Int): String? = if (index != MEDIA_TYPE) super.getString(index) else
            (0 until requestCount).map { shadowOf(getRequest(it.toLong())) }
                .first { it.uri.toString() == getString(getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) }
                .mimeType.toString()
    }

    private companion object {
        /**
         * Must not equal a real column index of the wrapped cursor, or reads of that column would
         * return the media type instead.
         */
        const val MEDIA_TYPE = 99
    }
}
