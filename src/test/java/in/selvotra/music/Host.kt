package `in`.selvotra.music

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * The host's part, which Android does on a device: the stand-in servers, the service binding, the
 * activity's start and the browser step of sign-in.
 */
object Host {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Starts stubs/ and lets the JVM's HttpURLConnection send PATCH, as Android's does. */
    fun servers() {
        // A service left from the previous test saves its queue on destroy: into that test's prefs.
        close()
        stubs.StandIn.start()
        stubs.StandIn.reset()
        val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") val methods = field.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
        // Store is one object for the whole JVM; each test's application starts it afresh.
        Store::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(Store, false)
        Store.init(app)
    }

    private var running: ServiceController<PlaybackService>? = null

    /**
     * Creates PlaybackService and hands its binder to bindService, as Android would; the previous
     * test's service is destroyed first, as its session id would clash.
     */
    fun service(): ServiceController<PlaybackService> {
        running?.let { runCatching { it.destroy() } }
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        val controller = Robolectric.buildService(PlaybackService::class.java, intent).create()
        val binder = controller.get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        running = controller
        return controller
    }

    private var shown: ActivityController<MusicActivity>? = null

    /** Opens MusicActivity, after closing the previous test's. */
    fun launch(intent: Intent? = null): ActivityController<MusicActivity> {
        shown?.let { runCatching { it.pause().stop().destroy() } }
        return Robolectric.buildActivity(MusicActivity::class.java, intent).setup()
            .also { shown = it; shadowOf(Looper.getMainLooper()).idle() }
    }

    /** Closes the test's activity and service while its environment is still up. */
    fun close() {
        shown?.let { runCatching { it.pause().stop().destroy() } }
        running?.let { runCatching { it.destroy() } }
        shown = null
        running = null
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The browser: opens the URL the app started, and follows its redirect into the app's deep link. */
    fun browse(activity: ActivityController<MusicActivity>) {
        val url = shadowOf(app).nextStartedActivity.data.toString()
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val location = connection.getHeaderField("Location")
        connection.disconnect()
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
    }
}
