package app.rennero.work

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** What the device gives the app under Robolectric, shared by the start and the tests. */
object Device {
    /** Installs a WebView package and launches MainActivity as Android's launcher does. */
    fun launch(): ActivityController<MainActivity> {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.0"
        })
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
    }
}

/** Robolectric's ServiceWorkerController throws; the device's accepts a client. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings? = null
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

/** The web page's side of Capacitor's bridge: posts what Capacitor's JS posts, reads what comes back. */
class Page(activity: MainActivity) {
    private val webView = shadowOf(activity.bridge.webView)
    private val handler = webView.getJavascriptInterface("androidBridge") as MessageHandler
    private var lastScript: String? = null
    private var lastId = 0

    /** Posts a RenneroPush call and returns its callback id. */
    fun post(method: String, options: String = "{}"): String {
        val id = (++lastId).toString()
        handler.postMessage(
            """{"type":"message","callbackId":"$id","pluginId":"RenneroPush","methodName":"$method","options":$options}""",
        )
        return id
    }

    /** Calls a RenneroPush method and returns Capacitor's answer. */
    fun call(method: String, options: String = "{}"): JSONObject = post(method, options).let { id -> next(id)!! }

    /** Listens to a RenneroPush event; [next] with the id returned gets each one. */
    fun listen(event: String): String = post("addListener", """{"eventName":"$event"}""")

    /** The next message for [callbackId] that the page gets within [ms], or null. */
    fun next(callbackId: String, ms: Long = 10_000): JSONObject? {
        val looper = shadowOf(Looper.getMainLooper())
        var waited = 0L
        while (waited < ms) {
            if (looper.isIdle) {
                Thread.sleep(10)
                waited += 10
            } else {
                looper.runOneTask()
            }
            val script = webView.lastEvaluatedJavascript
            if (script === lastScript || script == null || !script.contains("fromNative(")) continue
            lastScript = script
            val message = JSONObject(script.substringAfter("fromNative(").substringBeforeLast(")"))
            if (message.optString("callbackId") == callbackId) return message
        }
        return null
    }
}
