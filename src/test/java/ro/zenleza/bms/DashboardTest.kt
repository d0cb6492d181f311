package ro.zenleza.bms

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StandIn

@RunWith(AndroidJUnit4::class)
class DashboardTest {
    @get:Rule
    val app = AppRule()

    private fun retype(label: String, value: String) {
        app.compose.onAllNodes(hasText(label, substring = true) and hasSetTextAction())[0].performTextClearance()
        app.type(label, value)
    }

    @Test
    fun signInShowsErrorsThenTheDashboard() {
        app.click("Intră în cont")
        app.text("Completează emailul și parola.")
        app.type("Email", "user@zenleza.ro")
        app.type("Parolă", "greșit")
        app.click("Intră în cont")
        app.text("Email sau parolă incorectă.")
        retype("Parolă", "user123")
        app.click("Intră în cont")
        app.text("Ioana Mureșan · Gospodăria Mureșan")
        app.text("Rol: user")
    }

    @Test
    fun restartKeepsTheSessionUntilSignOut() {
        app.signIn("user@zenleza.ro", "user123")
        // A new activity gets a new model, which starts from the stored session.
        app.compose.activity.finish()
        ActivityScenario.launch(ComposeActivity::class.java).use {
            app.text("Ioana Mureșan · Gospodăria Mureșan")
            assertEquals(0, app.compose.onAllNodes(hasText("Intră în cont")).fetchSemanticsNodes().size)
            app.click("Ieșire")
            app.text("Intră în cont")
        }
    }

    @Test
    fun dashboardShowsStatsAndBatteries() {
        app.signIn("factory@zenleza.ro", "factory123")
        app.text("Andrei Ionescu · Zenleza Fabrică Cluj")
        app.text("Defect")
        app.text("Acoperire: 4/5 baterii")
        app.text("Live: 4 baterii")
        app.text("Casa Mureșan · Garaj")
        app.text("Ioana Mureșan · Solar Instal Cluj SRL")
        app.text("Încărcare · 76% · 2.4 kW")
        app.text("Comenzi")
    }

    @Test
    fun groupCreatedFromARowThenRenamed() {
        app.signIn("installer@zenleza.ro", "installer123")
        app.text("Casa Mureșan · Garaj")
        app.click("Grup", exact = true)
        app.type("Nume grup", "Acasă")
        app.click("Salvează")
        app.text("1 baterie · SoC mediu 76% · putere netă 2.4 kW")
        app.click("Acasă")
        app.text("Gestionează grupul")
        retype("Nume grup", "Vila")
        app.click("Salvează")
        app.gone("Acasă")
        app.text("Vila", exact = true)
    }

    @Test
    fun updatingPopupShowsAndDismisses() {
        synchronized(StandIn) {
            StandIn.device("zb-1001").put("ota", JSONObject().put("state", "DOWNLOADING").put("active", true).put("step", 1)
                .put("progress", 35).put("updatedAt", System.currentTimeMillis()).put("targetVersion", "1.5.0").put("sessionKey", "s1"))
        }
        app.signIn("user@zenleza.ro", "user123")
        app.text("Baterii în actualizare")
        app.text("UPDATING · 35% · Transfer firmware")
        app.click("Ascunde")
        app.gone("Baterii în actualizare")
        app.click("Actualizări în curs (1)")
        app.text("Baterii în actualizare")
    }

    @Test
    fun appUpdateDialogOpensFromItsButton() {
        app.signIn("user@zenleza.ro", "user123")
        // The newer release prompts once on its own; closed, it opens again from the button.
        app.text("Versiunea 0.20.0", exact = true)
        app.click("Închide")
        app.gone("Versiunea 0.20.0")
        app.click("Actualizare aplicație")
        app.text("Versiunea 0.20.0", exact = true)
        app.text("istoric SoC mai rapid")
    }
}
