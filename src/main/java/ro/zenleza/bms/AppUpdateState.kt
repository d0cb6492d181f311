/*
 * Compose-observable state for the in-app update dialog. Manifest reads and APK downloads run on
 * one background thread, and their results are posted back to the main looper, so the observable
 * fields change only on the main thread. Calling foreground(true) starts a one-minute poll. Each
 * check records the manifest through AppUpdates, keeps the release only if it is eligible, and
 * decides whether to show the dialog. install downloads the APK and raises installRequested for
 * the UI, which answers with consumeInstallRequest or installerError. close ends both the queue
 * and the thread.
 */
package ro.zenleza.bms

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AppUpdateState(private val context: Context) {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    var release by mutableStateOf<AppRelease?>(null); private set
    var show by mutableStateOf(false); private set
    var downloading by mutableStateOf(false); private set
    var progress by mutableIntStateOf(0); private set
    var message by mutableStateOf(""); private set
    var ready by mutableStateOf<File?>(null); private set
    var installRequested by mutableStateOf(false); private set
    /**
     * Starts from the saved "dueAt" preference and is re-read after every successful check.
     */
    var dueAt by mutableLongStateOf(AppUpdates.preferences(context).getLong("dueAt", 0L)); private set
    private var lastRead = 0L
    private var reading = false
    /**
     * The code last shown without being asked for, so polling does not reopen the dialog for the
     * same release; 0 means none.
     */
    private var promptedCode = 0L
    /**
     * Carries a request from open() across the asynchronous read, so the dialog is shown whatever
     * the result.
     */
    private var forceDialog = false
    private var foreground = false

    // Re-checks every minute while the app is in the foreground.
    private val poll = object : Runnable {
        override fun run() { check(false); if (foreground) main.postDelayed(this, 60_000) }
    }

    fun foreground(value: Boolean) {
        foreground = value
        // Removing the poll first keeps repeated foreground calls from stacking several one-minute
        // loops.
        main.removeCallbacks(poll)
        if (value) {
            AppUpdates.schedule(context)
            poll.run()
        }
    }

    fun check(manual: Boolean = false) {
        // Only one read or download runs at a time; a check arriving meanwhile is dropped, not
        // queued.
        if (reading || downloading) return
        // Automatic checks are throttled to one a minute after the last read started. Manual
        // checks bypass this.
        if (!manual && System.currentTimeMillis() - lastRead < 60_000) return
        reading = true
        // Set on start, so a read, successful or failing, is not repeated sooner than the poll.
        lastRead = System.currentTimeMillis()
        if (manual) message = "Verificăm versiunea aplicației…"
        executor.execute {
            // runCatching captures the failure so it can be handled on the main thread with the
            // other state.
            runCatching { AppUpdates.fetch() }.also { result ->
                main.post {
                    reading = false
                    result.onSuccess { manifest ->
                        AppUpdates.observe(context, manifest)
                        dueAt = AppUpdates.preferences(context).getLong("dueAt", 0L)
                        // For example, the entry is kept only if its code is above INSTALLED and
                        // its minSdk is at most the device SDK; an invalid entry becomes null.
                        val next = manifest?.takeIf {
                            AppUpdatePolicy.eligible(
                                it, AppUpdates.INSTALLED, Build.VERSION.SDK_INT,
                            )
                        }
                        // A change of code, including to or from null, discards the downloaded
                        // file and any pending install, so an APK meant for another version is not
                        // offered.
                        if (release?.code != next?.code) { ready = null; installRequested = false }
                        release = next
                        if (next != null &&
                            (manual || forceDialog || promptedCode != next.code &&
                                AppUpdates.due(context, next))) {
                            show = true; promptedCode = next.code; forceDialog = false
                        }
                        if (manual || forceDialog) {
                            show = true
                            forceDialog = false
                        }
                        message = when {
                            manifest == null -> "Catalogul actualizărilor aplicației nu este disponibil momentan."
                            next == null -> "Aplicația este la zi: 0.19.0."
                            !downloading -> "Versiunea ${next.version} este disponibilă."
                            else -> message
                        }
                    }.onFailure {
                        // Failures of automatic checks stay silent; only a requested check shows
                        // the error.
                        if (manual || forceDialog) {
                            show = true
                            forceDialog = false
                            message = it.message ?: "Verificarea actualizării nu a reușit."
                        }
                    }
                }
            }
        }
    }

    fun open() { forceDialog = true; show = true; check(true) }
    /**
     * The dialog cannot be closed while a download is running.
     */
    fun dismiss() { if (!downloading) { show = false; installRequested = false } }

    fun later(at: Long) {
        val update = release ?: return
        // The reminder state is updated only if saving it succeeds. Clearing promptedCode lets the
        // same release prompt again once it is due.
        runCatching { AppUpdates.later(context, update, at) }
            .onSuccess {
                dueAt = at
                show = false
                installRequested = false
                promptedCode = 0L
                message = "Memento programat. La ora aleasă vei confirma instalarea în Android."
            }
            .onFailure { message = it.message ?: "Programarea nu a reușit." }
    }

    fun install() {
        val update = release ?: return
        if (downloading) return
        // progress restarts at 0 for each attempt.
        downloading = true; progress = 0; installRequested = false
        message = "Descărcăm și verificăm semnătura APK…"
        executor.execute {
            val result = runCatching {
                // Each progress value is posted to the main thread because the callback runs on
                // the executor.
                AppUpdates.download(context, update) { value -> main.post { progress = value } }
            }
            main.post {
                downloading = false
                result.onSuccess {
                    // ready holds the verified file, and installRequested tells the UI to launch
                    // the installer.
                    ready = it; installRequested = true
                    message = "APK verificat. Confirmă instalarea în Android."
                }.onFailure { ready = null; message = it.message ?: "Descărcarea nu a reușit." }
            }
        }
    }

    fun consumeInstallRequest() { installRequested = false }
    fun installerError(text: String) { message = text; show = true; installRequested = false }
    /**
     * Call this last, because the executor accepts no new tasks after shutdown.
     */
    fun close() { main.removeCallbacksAndMessages(null); executor.shutdownNow() }
}
