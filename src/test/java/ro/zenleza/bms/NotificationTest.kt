/*
 * Checks the notifications the app posts against StandIn: faults and their recovery, a firmware
 * offer and its tap, OTA progress, online and offline changes, the background worker, and
 * sign-out. Each test signs in through AppRule and edits a StandIn device with change. It then
 * polls, stepping the fake main-looper clock, until Robolectric's shadow NotificationManager holds
 * the expected post. The shown getter re-reads the list on every call, so each check sees the
 * current posts.
 */
package ro.zenleza.bms

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(AndroidJUnit4::class)
class NotificationTest {
    @get:Rule
    val app = AppRule()
    private val manager get() = app.context.getSystemService(NotificationManager::class.java)
    /**
     * Posts on the app_updates channel are left out of every lookup, including the emptiness check
     * at the end of signingOutRemovesThem.
     */
    private val shown get() = shadowOf(manager).allNotifications.filter { it.channelId != "app_updates" }
    private fun posted(title: String) = shown.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }
    /**
     * Runs under the StandIn lock, which StandIn also takes around each routed request, so an edit
     * never lands in the middle of an answer.
     */
    private fun change(id: String, edit: JSONObject.() -> Unit) = synchronized(StandIn) { StandIn.device(id).edit() }

    /** Lets the app's polls run (fake clock) until the condition holds. */
    private fun poll(until: () -> Boolean) = app.compose.waitUntil(60_000) { until() || run { app.advance(500); false } }

    @Test
    fun faultPostsThenAlarmChannelThenRecovery() {
        app.signIn("factory@zenleza.ro", "factory123")
        poll { posted("Protecție activă")?.channelId == "battery_faults" }
        FaultNotifications.setAlarm(app.context, true)
        // Gives zb-1004 a critical fault with bits 2. StandIn's summary then reports
        // faultNotification as active and critical, with the key zb-1004:F-T-02.
        change("zb-1004") { put("fault", JSONObject().put("code", "F-T-02").put("text", "Temperatură modul").put("critical", true).put("bits", 2)) }
        poll { shown.any { it.channelId == "battery_faults_alarm" } }
        change("zb-1002") { remove("fault") }
        poll { posted("Fault dispărut") != null }
    }

    @Test
    fun offerIsAnnouncedOnceAndItsTapOpensTheOtaPanel() {
        app.signIn("user@zenleza.ro", "user123")
        poll { posted("Firmware 1.5.0 disponibil") != null }
        val tap = shadowOf(posted("Firmware 1.5.0 disponibil")!!.contentIntent).savedIntent
        val id = tap.getStringExtra("ota_device")
        manager.cancelAll()
        // Waits for three model refreshes after cancelAll. The offer must not be posted again in
        // any of them.
        repeat(3) { val before = app.model.updatedAt; poll { app.model.updatedAt != before } }
        assertNull(posted("Firmware 1.5.0 disponibil"))
        app.deliver(tap)
        poll { app.model.selected?.id == id && app.model.showOtaDetails }
    }

    @Test
    fun runningOtaShowsProgressThenOutcome() {
        app.signIn("user@zenleza.ro", "user123")
        val battery = app.model.fleet!!.batteries.first { it.id == "zb-1001" }
        app.compose.runOnUiThread { app.model.select(battery) }
        poll { !app.model.otaBusy }
        // In StandIn the POST queues the update, and each later bootstrap or OTA read moves it one
        // step: QUEUED 0, DOWNLOADING 35, DOWNLOADING 70, VERIFYING 90, INSTALLING 95, then
        // UPDATED 100 with the firmware switched. Five reads after this one therefore finish it.
        app.compose.runOnUiThread { app.model.startOta(battery.ota.available.first(), risksAccepted = true) }
        poll { shown.any { it.extras.getString(Notification.EXTRA_TITLE).orEmpty().startsWith("UPDATING") } }
        poll { posted("Actualizare confirmată") != null }
    }

    @Test
    fun offlineAndBackPostBothChanges() {
        app.signIn("user@zenleza.ro", "user123")
        // StandIn counts a device as online when offlineHours is 0 or less. Setting 0 brings
        // zb-1003 online; setting 2 takes it offline, with its last-seen time two hours back.
        change("zb-1003") { put("offlineHours", 0) }
        poll { posted("Bateria este online") != null }
        change("zb-1003") { put("offlineHours", 2) }
        poll { posted("Bateria este offline") != null }
    }

    @Test
    fun workerObservesInTheBackground() {
        app.signIn("user@zenleza.ro", "user123")
        change("zb-1003") { put("offlineHours", 0) }
        // Calls doWork directly on the test thread instead of enqueuing the worker through
        // WorkManager.
        val result = TestListenableWorkerBuilder<OtaNotificationWorker>(app.context).build().doWork()
        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(posted("Bateria este online") != null)
    }

    @Test
    fun signingOutRemovesThem() {
        app.signIn("factory@zenleza.ro", "factory123")
        poll { posted("Protecție activă") != null && posted("Firmware 1.5.0 disponibil") != null }
        app.compose.runOnUiThread { app.model.logout() }
        // There is no poll here, so the notifications must already be gone when logout returns.
        assertTrue(shown.isEmpty())
    }
}
