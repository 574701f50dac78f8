/*
 * Hosts the music UI in one activity. onCreate calls Store.init first, then starts an asynchronous
 * connection to PlaybackService's media session, runs a one-time migration of guest data out of
 * WebView localStorage, handles a login callback link, launches a library sync and sets the
 * Compose content. The controller is kept in Compose state, so MusicApp receives null until the
 * connection completes. onDestroy releases the connection and cancels the scope that login and
 * sync run in.
 */
package `in`.selvotra.music

import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.json.JSONTokener

class MusicActivity : ComponentActivity() {
    /**
     * SupervisorJob keeps a failed job from cancelling the other jobs. Main.immediate runs Store
     * updates on the main thread, without re-dispatching when already there.
     */
    private val jobs = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Assigned in onCreate and released in onDestroy.
     */
    private lateinit var connection: ListenableFuture<MediaController>

    // Compose state, so MusicApp recomposes once the controller has connected.
    private var player: MediaController? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.WHITE),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.WHITE),
        )
        Store.init(this)
        connection =
            MediaController
                .Builder(
                    this,
                    SessionToken(
                        this,
                        ComponentName(this, PlaybackService::class.java),
                    ),
                ).buildAsync()
        // Runs on the main thread once the future completes. get() throws if the connection
        // failed, which leaves player null and sets a notice instead.
        connection.addListener(
            {
                runCatching { player = connection.get() }.onFailure {
                    Store.notice = "Could not connect to playback."
                }
            },
            ContextCompat.getMainExecutor(this),
        )
        migrateGuest()
        // savedInstanceState is null only on a fresh launch, so a recreated activity does not
        // redeem the same login code a second time.
        if (savedInstanceState == null) receive(intent)
        jobs.launch {
            // Runs on every onCreate, including recreation; a failure only sets a notice.
            runCatching { Store.sync() }.onFailure {
                Store.notice = "Offline library · pull up your library again to sync."
            }
        }
        setContent {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                MusicApp(player) {
                    startActivity(Intent(Intent.ACTION_VIEW, Store.loginUrl()))
                }
                // The splash shows only on a fresh launch and fades out after the first composition.
                val showSplash = remember { mutableStateOf(savedInstanceState == null) }
                // Runs once after the first composition, so a fresh launch starts fading the
                // splash straight away.
                LaunchedEffect(Unit) { showSplash.value = false }
                AnimatedVisibility(visible = showSplash.value, exit = fadeOut()) { Splash() }
            }
        }
    }

    /**
     * Copies guest-library and sound out of WebView localStorage into Store once, tracked by the
     * migration-done preference.
     */
    private fun migrateGuest() {
        val prefs = Store.prefs
        if (prefs.getBoolean("migration-done", false)) return
        // With no WebView data directory there is nothing to read, so the migration is marked
        // done.
        if (!File(applicationInfo.dataDir, "app_webview").exists()) {
            prefs.edit().putBoolean("migration-done", true).apply()
            return
        }
        val web = WebView(this)
        web.settings.domStorageEnabled = true
        web.settings.javaScriptEnabled = true
        web.settings.blockNetworkLoads = true
        web.webViewClient =
            object : WebViewClient() {
                override fun onPageFinished(
                    view: WebView,
                    url: String,
                ) {
                    // The callback receives the result JSON-encoded. Because JSON.stringify
                    // already returns a string, the result is a quoted string literal; JSONTokener
                    // unwraps it, and the inner text is then parsed as an object.
                    view.evaluateJavascript(
                        "JSON.stringify({guest:localStorage.getItem('guest-library'),sound:localStorage.getItem('sound')})",
                    ) {
                        runCatching {
                            val o =
                                JSONObject(
                                    JSONTokener(it).nextValue() as String,
                                )
                            // A missing localStorage key comes back as JSON null, and isNull maps
                            // that to a Kotlin null.
                            Store.migrate(
                                if (o.isNull("guest")) null else o.getString("guest"),
                                if (o.isNull(
                                        "sound",
                                    )
                                ) {
                                    null
                                } else {
                                    o.getString("sound")
                                },
                            )
                            // Set only when parsing and migrate succeed; otherwise the flag stays
                            // false and the migration runs again on the next onCreate.
                            prefs.edit().putBoolean("migration-done", true).apply()
                        }
                        view.destroy()
                    }
                }
            }
        // The base URL sets the page's origin, which decides whose localStorage the script reads.
        web.loadDataWithBaseURL(
            "https://appassets.androidplatform.net/app/",
            "<html></html>",
            "text/html",
            "UTF-8",
            null,
        )
    }

    private fun receive(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme == "alfynixmusic" && data.host == "login" && data.path == "/callback") {
            data.getQueryParameter("code")?.let { code ->
                jobs.launch {
                    runCatching { Store.login(code) }.onFailure {
                        Store.notice = it.message ?: "Sign-in failed."
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest intent.
        setIntent(intent)
        receive(intent)
    }

    override fun onDestroy() {
        // Releases the controller, or cancels the connection if it is still pending.
        MediaController.releaseFuture(connection)
        jobs.cancel()
        super.onDestroy()
    }
}
