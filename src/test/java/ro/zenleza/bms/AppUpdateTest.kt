package ro.zenleza.bms

import android.app.NotificationManager
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(AndroidJUnit4::class)
class AppUpdateTest {
    @get:Rule
    val app = AppRule()
    private val manager get() = app.context.getSystemService(NotificationManager::class.java)
    private fun notice() = shadowOf(manager).allNotifications.firstOrNull { it.channelId == "app_updates" }
    private fun runWorker() = assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<AppUpdateWorker>(app.context).build().doWork())

    /** Signed in, the start's check prompts for the newer version at once. */
    private fun prompted() {
        app.signIn("user@zenleza.ro", "user123")
        app.text("Versiunea 0.20.0")
    }

    @Test
    fun workerPostsTheNoticeAndItsTapOpensTheUpdater() {
        prompted()
        app.click("Închide", exact = true)
        app.gone("Versiunea 0.20.0")
        manager.cancelAll()
        runWorker()
        app.deliver(shadowOf(notice()!!.contentIntent).savedIntent)
        app.text("Versiunea 0.20.0")
    }

    @Test
    fun laterHidesItUntilTheChosenTime() {
        prompted()
        app.click("Peste 1 oră")
        app.gone("Versiunea 0.20.0")
        manager.cancelAll()
        runWorker()
        assertNull(notice())
        // The chosen time has come.
        AppUpdates.preferences(app.context).edit().putLong("dueAt", System.currentTimeMillis() - 1).apply()
        runWorker()
        app.compose.waitUntil { notice() != null }
    }

    @Test
    fun installVerifiesTheApkAndHandsItToTheInstaller() {
        prompted()
        app.click("Instalează")
        app.text("APK verificat")
        var started: Intent? = null
        app.compose.waitUntil(20_000) { started = shadowOf(app.context).nextStartedActivity; started != null }
        assertEquals("application/vnd.android.package-archive", started!!.type)
        assertEquals("ro.zenleza.bms.appupdates", started!!.data!!.authority)
        assertFalse(app.model.appUpdates.installRequested)
    }

    @Test
    fun apkNotMatchingTheManifestIsRefused() {
        prompted()
        StandIn.apk = StandIn.apk.copyOf().also { it[0] = (it[0] + 1).toByte() }
        app.click("Instalează")
        app.text("nu corespunde manifestului")
    }
}
