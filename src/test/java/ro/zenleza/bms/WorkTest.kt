/*
 * Exercises the work screens against StandIn through AppRule: the device page, claiming and
 * commissioning, factory order paging and status moves, and handover signing. Each test signs in
 * with go, which runs the WorkState action a button would run, on the UI thread and with the
 * loaded fleet. The test then drives the screen by its texts and waits on the model's work state.
 * The expected texts follow StandIn's rules for paging, order moves, warranty and receipts.
 */
package ro.zenleza.bms

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StandIn

@RunWith(AndroidJUnit4::class)
class WorkTest {
    @get:Rule
    val app = AppRule()

    // The screens have no entry to the work routes yet, so the test calls what their buttons call.
    private fun go(email: String, action: WorkState.(Dashboard) -> Unit) {
        app.signIn(email, email.substringBefore('@') + "123")
        app.compose.runOnUiThread { app.model.work.action(app.model.fleet!!) }
    }

    private fun battery(fleet: Dashboard, id: String) = fleet.batteries.first { it.id == id }

    @Test
    fun devicePageLoadsHistoryAndOpensDocuments() {
        go("user@zenleza.ro") { openDevice(battery(it, "zb-1001")) }
        app.text("Garanție: Activă")
        app.click("Încarcă istoricul")
        app.click("Mai multe")
        // StandIn sends history events ten a page. A count of 20 means the page loaded by Mai
        // multe is held alongside the first.
        app.compose.waitUntil(20_000) { app.model.work.history?.optJSONArray("events")?.length() == 20 }
        app.click("Fișă tehnică")
        app.compose.waitUntil(20_000) { app.model.work.document != null }
        // System back leaves the document first.
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        app.compose.waitUntil(5_000) { app.model.work.document == null }
        app.text("Garanție: Activă")
        // The second back leaves the device page itself and clears the route.
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        app.compose.waitUntil(5_000) { app.model.work.route == null }
    }

    @Test
    fun installerClaimsByLabelTextThenCommissions() {
        go("installer@zenleza.ro") { openClaim() }
        val field = app.compose.onNode(hasSetTextAction())
        field.performTextReplacement("Lot 7, fără serie")
        app.text("Nu am găsit o singură serie validă")
        // The serial is lowercase here. StandIn's claim upper-cases it before matching
        // ZYRA-XXXXX-XXXXX. The earlier text, which holds no serial, must first draw the
        // single-valid-serial error.
        field.performTextReplacement("Zyra BMS 10 kWh\nS/N: zyra-2b7vn-6y4pd\nMade in RO")
        app.click("Revendică bateria")
        app.text("a fost adăugată în contul tău")
        app.compose.waitUntil(20_000) { app.model.fleet!!.batteries.any { it.id == "zb-1005" } }
        app.compose.runOnUiThread { app.model.work.openDevice(battery(app.model.fleet!!, "zb-1005")) }
        // StandIn reports an active warranty only once commissionedAt is above 0, with the end
        // date ten years after that day.
        app.text("Garanție: În așteptare")
        app.click("Pune în funcțiune")
        app.click("Confirmă")
        app.text("Garanție: Activă")
    }

    @Test
    fun factoryPagesOrdersAndStartsOne() {
        go("factory@zenleza.ro") { openOrders() }
        app.text("ZB-2025-1012")
        // StandIn lists orders eight a page by descending id, so older orders show only after Mai
        // multe.
        app.click("Mai multe")
        app.click("ZB-2025-1003")
        app.text("Stare: Nouă")
        app.click("Pornește comanda")
        app.click("Confirmă")
        app.text("Stare: În producție")
        app.text("Amână")
    }

    @Test
    fun writeRefusedAfterLeavingThePageShowsItsError() {
        go("factory@zenleza.ro") { openOrder(1003) }
        app.text("Stare: Nouă")
        // Another session cancels the order while this start is held in flight.
        synchronized(StandIn) { StandIn.world.getJSONArray("orders").let { a -> (0 until a.length()).map(a::getJSONObject) }.first { it.getInt("id") == 1003 }.put("status", "cancelled") }
        // StandIn sleeps before routing a request whose action is start-order. By the time the
        // status is checked, the order is already cancelled, so the reply is the 409 for a status
        // outside new. Back is pressed while the request waits.
        StandIn.delays = mapOf("start-order" to 2_000L)
        app.click("Pornește comanda")
        app.click("Confirmă")
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        app.text("ZB-2025-1012")
        app.text("Acțiunea nu este permisă pentru starea curentă a comenzii. Nu repetăm automat cererea.")
        // The error must show on the orders list, and the route must still be orders, even though
        // the page that sent the request has been left.
        assertEquals("orders", app.model.work.route)
    }

    @Test
    fun handoverTakesTwoSignatures() {
        go("factory@zenleza.ro") { openOrder(1012) }
        app.click("Predare")
        for (name in listOf("Andrei Ionescu", "Ioana Mureșan")) {
            app.click("Semnează: $name")
            val hint = app.text("Semnează cu degetul").fetchSemanticsNode().boundsInRoot
            // Draws each signature as a swipe from 80 to 160 px below the hint, across 20% to 80%
            // of the width, then confirms it.
            app.compose.onAllNodes(isRoot()).onLast().performTouchInput {
                swipe(Offset(width * 0.2f, hint.bottom + 80f), Offset(width * 0.8f, hint.bottom + 160f), 400)
            }
            app.click("Confirmă")
        }
        app.text("Semnătura primitorului este capturată")
        app.compose.onNode(isToggleable()).performScrollTo().performClick()
        // StandIn saves a receipt only for a completed order with a matching revision, confirmed,
        // with all names and the address filled and both signatures given as non-empty PNG data
        // URLs. Receipt ids start at 7001.
        app.click("Salvează procesul-verbal")
        app.click("Confirmă")
        app.text("Procesul-verbal nr.")
        // StandIn refuses any second signing with this same text once the order holds a receiptId.
        app.text("Predarea este deja semnată")
    }
}
