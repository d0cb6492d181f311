package ro.zenleza.bms

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StandIn

@RunWith(AndroidJUnit4::class)
class BatteryTest {
    @get:Rule
    val app = AppRule()

    /** Opens the battery as a notification tap does (the extra is read once the fleet loads). */
    private fun open(email: String, password: String, id: String, extra: String = "battery_device") {
        app.compose.activity.intent.putExtra(extra, id)
        app.signIn(email, password)
        app.compose.waitUntil(20_000) { app.model.details != null }
    }

    private fun replace(label: String, value: String) =
        app.compose.onAllNodes(hasText(label, substring = true) and hasSetTextAction())[0].also { runCatching { it.performScrollTo() } }.performTextReplacement(value)

    @Test
    fun detailsShowPackSafetyModulesAndGoBack() {
        open("user@zenleza.ro", "user123", "zb-1001")
        app.text("Casa Mureșan · Garaj"); app.text("LIVE · citit")
        app.text("76.4 %"); app.text("A · Încărcare"); app.text("2.40 kW"); app.text("214")
        app.text("Diferență celule"); app.text("Modul 4"); app.text("C16\u00A0"); app.text("Contactori")
        app.text("Pozitiv"); app.text("ON", exact = true)
        assertTrue(app.compose.onAllNodes(hasText("Unelte fabrică")).fetchSemanticsNodes().isEmpty())
        assertTrue(app.compose.onAllNodes(hasText("Ștergere avarii")).fetchSemanticsNodes().isEmpty())
        app.click("Înapoi la flotă")
        app.gone("Diferență celule")
        assertEquals(null, app.model.selected)
    }

    @Test
    fun socChartSwitchesToThreeHoursAndCloses() {
        open("user@zenleza.ro", "user123", "zb-1001")
        app.click("Grafic SoC")
        app.click("3 h", exact = true)
        app.compose.waitUntil(30_000) { app.model.socMinutes == 180 && app.model.socHistory?.complete == true }
        assertTrue(app.model.socHistory!!.points.size > 150) // 150 buckets a page: two pages
        app.compose.onNodeWithContentDescription("Închide").performClick()
        app.text("Grafic SoC")
        assertEquals(null, app.model.socDevice)
    }

    @Test
    fun otaStartNeedsRisksAndSerialSuffix() {
        open("user@zenleza.ro", "user123", "zb-1001", extra = "ota_device")
        app.text("Versiune instalată"); app.text("1.5.0 · stable")
        app.click("Instalează 1.5.0")
        app.click("Am înțeles riscurile")
        replace("Ultimele 5", "4m8tq")
        app.text("Pornește actualizarea").assertIsNotEnabled()
        replace("Ultimele 5", "4m8tx")
        app.text("4M8TX")
        app.text("Pornește actualizarea").assertIsEnabled()
        app.click("Pornește actualizarea")
        app.text("Actualizarea la V1.5.0 a fost atribuită")
        repeat(10) { if (app.compose.onAllNodes(hasText("UPDATING ·", substring = true)).fetchSemanticsNodes().isEmpty()) app.advance(4_000) }
        app.text("UPDATING ·")
    }

    @Test
    fun batteryLeavingTheFleetDuringItsReadKeepsTheDashboardPolling() {
        open("user@zenleza.ro", "user123", "zb-1001")
        StandIn.delays = mapOf("device" to 3_000L)
        synchronized(StandIn) { StandIn.device("zb-1001").put("owner", "elena.rusu@example.ro") }
        // Back in the foreground the device read is held while the OTA read drops the battery.
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        app.compose.waitUntil(10_000) { app.model.selected == null }
        app.compose.waitUntil(10_000) { !app.model.busy } // the held answer ends that read
        synchronized(StandIn) { StandIn.device("zb-1002").put("soc", 12.5) }
        app.advance(3_000) // the dashboard poll
        app.compose.waitUntil(10_000) { app.model.fleet!!.batteries.first { it.id == "zb-1002" }.soc == 12.5 }
    }

    @Test
    fun otaStartCutOffByAnExpiredSessionLeavesTheNextSessionFree() {
        open("user@zenleza.ro", "user123", "zb-1001", extra = "ota_device")
        app.click("Instalează 1.5.0")
        app.click("Am înțeles riscurile")
        replace("Ultimele 5", "4m8tx")
        StandIn.delays = mapOf("ota" to 3_000L)
        app.click("Pornește actualizarea")
        synchronized(StandIn) { StandIn.world.put("sessions", JSONObject()) }
        repeat(10) { if (app.model.authenticated) app.advance(2_000) }
        app.text("Sesiunea a expirat")
        Thread.sleep(3_500) // the held start answers 401 for the old session
        StandIn.delays = emptyMap()
        app.signIn("user@zenleza.ro", "user123")
        app.compose.runOnUiThread { app.model.select(app.model.fleet!!.batteries.first { it.id == "zb-1001" }, ota = true) }
        app.text("Instalează 1.5.0").assertIsEnabled()
    }

    @Test
    fun clearFaultsEndsWithTheReceipt() {
        open("installer@zenleza.ro", "installer123", "zb-1002")
        app.text("F-OV-07"); app.text("LIVE · citit")
        app.click("Șterge avariile")
        app.click("Confirmă")
        app.text("Avariile dispărute au fost confirmate", timeoutMs = 30_000)
    }

    @Test
    fun factoryToolsSettingsRemoteIoAndRollout() {
        open("factory@zenleza.ro", "factory123", "zb-1001")
        app.text("Unelte fabrică")
        app.click("Citește setările")
        app.text("Setări citite")
        replace("charge_limit_a", "90")
        app.click("Salvează setările"); app.text("charge_limit_a = 90"); app.click("Confirmă")
        app.text("Serverul a confirmat aplicarea")

        app.click("Citește starea")
        app.text("Stare citită din master.")
        app.click("Activează", exact = true)
        app.text("Blocare remote ON"); app.click("Confirmă")
        app.text("confirmată de Master", timeoutMs = 30_000)
        app.text("ACTIV", exact = true)

        app.click("ON", exact = true)
        app.text("OUT1 ON"); app.click("Confirmă")
        app.text("Cerere procesată")

        app.click("Citește catalogul")
        app.text("1.6.0 · beta · testing")
        app.click("Distribuie")
        app.text("Distribui 1.4.2?"); app.click("Confirmă")
        app.text("Distribuție #")
    }
}
