/*
 * Draws the service screens on top of WorkState: a device page with warranty, documents,
 * commissioning and paged history, a claim form, a paged order list, a single order with the
 * actions the server lists, and the handover screen. WorkScreen picks the page from work.route and
 * shows the shared busy, error and message lines above it. Both the back press and the arrow call
 * work.back. Pages read the JSON in work.data through clean and rows, which turn missing or null
 * fields into empty values. Changes go out through work.write; commissioning and order actions
 * first pass a confirmation dialog, while claim is sent directly.
 */
package ro.zenleza.bms

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

val workBg = Color(0xFF090E17)
val workPanel = Color(0xFF121C2A)
val workMuted = Color(0xFF8E9FB4)
val workMint = Color(0xFF6BE6BD)
val workGold = Color(0xFFF1C379)
/**
 * Only the card border uses this colour, so it stays private.
 */
private val workLine = Color(0xFF283748)

/** A field as trimmed text; missing and JSON null give "". */
fun clean(json: JSONObject, key: String): String = if (json.isNull(key)) "" else json.optString(key).trim()

/** The objects of an array field; a missing array gives none. */
fun rows(json: JSONObject, key: String): List<JSONObject> =
    json.optJSONArray(key)?.let { array -> List(array.length()) { array.optJSONObject(it) }.filterNotNull() }.orEmpty()

/**
 * Fixed dd.MM.yyyy HH:mm in the device time zone; a zero or missing stamp gives an empty string
 * that callers can trim away.
 */
private fun stamp(ms: Long) = if (ms > 0) SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(Date(ms)) else ""

@Composable
fun WorkCard(content: @Composable ColumnScope.() -> Unit) {
    // The common panel for these pages: 14 dp corners, a 1 dp border and 8 dp between children.
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), color = workPanel, border = BorderStroke(1.dp, workLine)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun OrderItem(row: JSONObject) {
    WorkCard {
        Text(clean(row, "name"), fontSize = 15.sp)
        // Quantity defaults to 1 when missing, and a blank serial is dropped, so only × 3 shows.
        Text(listOf(clean(row, "serial"), "× ${row.optInt("quantity", 1)}").filter(String::isNotBlank).joinToString(" · "), color = workMuted, fontSize = 12.sp)
    }
}

/** The service work routes of WorkState: device, claim, orders, order, handover. */
@Composable
fun WorkScreen(model: MobileState) {
    val work = model.work
    // System back goes through the same work.back as the arrow button.
    BackHandler { work.back() }
    // Any route not listed gets the handover title.
    val title = when (work.route) {
        "device" -> work.battery?.let { it.name.ifBlank { it.serial } }.orEmpty()
        "claim" -> "Revendică o baterie"
        "orders" -> "Comenzi"
        "order" -> "Comandă"
        else -> "Predare"
    }
    Column(Modifier.fillMaxSize().background(workBg).safeDrawingPadding()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ work.back() }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Înapoi") }
            Text(title, fontSize = 20.sp, maxLines = 1)
        }
        if (work.busy) Text("Se încarcă…", Modifier.padding(horizontal = 20.dp), color = workMuted)
        work.error?.let { Text(it, Modifier.padding(horizontal = 20.dp), color = workGold) }
        // Blank messages are hidden.
        work.message?.takeIf(String::isNotBlank)?.let { Text(it, Modifier.padding(horizontal = 20.dp), color = workMint) }
        // Handover draws its own layout and is not wrapped in the scrolling column.
        when (work.route) {
            "handover" -> HandoverScreen(model)
            // Keyed so each page starts scrolled to the top.
            else -> key(work.route, work.orderId) { Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // A route not listed here draws an empty page.
                when (work.route) {
                    "device" -> DevicePage(model)
                    "claim" -> ClaimPage(work)
                    "orders" -> OrdersPage(work)
                    "order" -> OrderPage(work)
                }
            } }
        }
    }
}

@Composable private fun DevicePage(model: MobileState) {
    val work = model.work
    // Nothing shows until both the device data and its battery are present.
    val d = work.data ?: return
    val battery = work.battery ?: return
    // Missing objects become empty ones, so clean returns blanks and the battery values fill in.
    val device = d.optJSONObject("device") ?: JSONObject()
    val warranty = d.optJSONObject("warranty") ?: JSONObject()
    var ask by remember { mutableStateOf(false) }
    WorkCard {
        Text(clean(device, "name").ifBlank { battery.name }, fontSize = 18.sp)
        Text(listOf(clean(device, "serial").ifBlank { battery.serial }, clean(device, "model")).filter(String::isNotBlank).joinToString(" · "), color = workMuted)
        // trim removes the trailing space when commissionedAt is 0 and stamp returns an empty
        // string.
        Text(if (d.optBoolean("commissioned")) "Pusă în funcțiune ${stamp(d.optLong("commissionedAt"))}".trim() else "Nepusă în funcțiune", color = workMuted, fontSize = 13.sp)
    }
    WorkCard {
        Text("Garanție: ${WorkPolicy.warrantyStatus(clean(warranty, "status"))}", color = workMint)
        Text("De la ${clean(warranty, "startDate").ifBlank { "—" }} până la ${clean(warranty, "endDate").ifBlank { "—" }}", color = workMuted, fontSize = 13.sp)
    }
    // The title falls back to kind for the button text, while the kind and id go to openDocument.
    rows(d, "documents").forEach { doc ->
        val name = clean(doc, "title").ifBlank { clean(doc, "kind") }
        OutlinedButton({ work.openDocument(clean(doc, "kind"), doc.optInt("id"), name) }, Modifier.fillMaxWidth(), enabled = !work.busy) { Text(name) }
    }
    // Offered only to roles WorkPolicy allows and only while the device is not commissioned; it is
    // disabled during any write.
    if (WorkPolicy.canCommission(model.fleet?.user?.role.orEmpty()) && !d.optBoolean("commissioned"))
        Button({ ask = true }, Modifier.fillMaxWidth(), enabled = !work.writing) { Text("Pune în funcțiune") }
    OutlinedButton({ work.openHandover() }, Modifier.fillMaxWidth()) { Text("Predare") }
    Text("Evenimente și alarme", fontSize = 18.sp)
    val history = work.history
    // History loads on demand; null means it has not been requested yet.
    if (history == null) OutlinedButton({ work.loadHistory() }, enabled = !work.busy) { Text("Încarcă istoricul") }
    else {
        val events = rows(history, "events"); val alarms = rows(history, "alarms")
        if (events.isEmpty() && alarms.isEmpty()) Text("Nu există evenimente sau alarme.", color = workMuted)
        events.forEach { Text("${stamp(it.optLong("ts"))} · ${clean(it, "text")}", fontSize = 13.sp) }
        alarms.forEach { Text("${stamp(it.optLong("ts"))} · ${clean(it, "code")} · ${clean(it, "text")}", color = workGold, fontSize = 13.sp) }
        // A numeric nextCursor means another page exists; loadHistory(true) is the paged call.
        if (history.opt("nextCursor") is Number) OutlinedButton({ work.loadHistory(true) }, enabled = !work.busy) { Text("Mai multe") }
    }
    // confirmed true is sent only from this dialog's confirm button.
    if (ask) AlertDialog({ ask = false }, title = { Text("Confirmi punerea în funcțiune?") }, text = { Text("${battery.serial}\nConfirmă doar după instalarea și verificarea bateriei.") },
        confirmButton = { TextButton({ ask = false; work.write("commission", JSONObject().put("device_id", battery.id).put("confirmed", true)) }) { Text("Confirmă") } },
        dismissButton = { TextButton({ ask = false }) { Text("Anulează") } })
}

@Composable private fun ClaimPage(work: WorkState) {
    // Kept across configuration changes, unlike the remembered dialog flags.
    var text by rememberSaveable { mutableStateOf("") }
    // Recomputed on every recomposition from the typed or pasted text; null means no single valid
    // serial, as the message below states.
    val serial = WorkPolicy.serial(text)
    Text("Introdu seria bateriei sau lipește textul etichetei scanate.", color = workMuted)
    OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), enabled = !work.writing, label = { Text("Serie sau text etichetă") })
    if (text.isNotBlank()) Text(serial?.let { "Serie: $it" } ?: "Nu am găsit o singură serie validă (niciuna sau mai multe).", color = if (serial != null) workMint else workGold)
    // Sent without a dialog; enabled only with exactly one valid serial and no write in progress.
    Button({ work.write("claim", JSONObject().put("serial", serial)) }, Modifier.fillMaxWidth(), enabled = serial != null && !work.writing) { Text("Revendică bateria") }
}

@Composable private fun OrdersPage(work: WorkState) {
    val d = work.data ?: return
    val orders = rows(d, "orders")
    if (orders.isEmpty()) Text("Nu există comenzi.", color = workMuted)
    orders.forEach { order ->
        Box(Modifier.clickable { work.openOrder(order.optInt("id")) }) {
            WorkCard {
                Text(clean(order, "order_no"), color = workMint)
                Text("${clean(order, "buyer_name")} · ${WorkPolicy.orderStatus(clean(order, "status"))}", color = workMuted, fontSize = 13.sp)
            }
        }
    }
    // More orders are offered only while the reply carries a numeric nextCursor.
    if (d.opt("nextCursor") is Number) OutlinedButton({ work.moreOrders() }, enabled = !work.busy) { Text("Mai multe") }
}

@Composable private fun OrderPage(work: WorkState) {
    // The page waits for an order object.
    val order = work.data?.optJSONObject("order") ?: return
    var ask by remember { mutableStateOf<String?>(null) }
    WorkCard {
        Text(clean(order, "order_no"), color = workMint, fontSize = 18.sp)
        Text(clean(order, "buyer_name"))
        Text("Stare: ${WorkPolicy.orderStatus(clean(order, "status"))}", color = workGold)
        clean(order, "shipping_address").takeIf(String::isNotBlank)?.let { Text(it, color = workMuted, fontSize = 13.sp) }
    }
    Text("Produse", fontSize = 18.sp)
    rows(order, "items").forEach { OrderItem(it) }
    // Each action string from the server becomes a button and is sent back unchanged as the write
    // action.
    val actions = order.optJSONArray("actions")?.let { a -> List(a.length()) { a.optString(it) } }.orEmpty()
    actions.forEach { action -> Button({ ask = action }, Modifier.fillMaxWidth(), enabled = !work.writing) { Text(WorkPolicy.orderAction(action)) } }
    // A label button appears only for a positive label_id; a missing id reads as 0 and is hidden.
    order.optInt("label_id").takeIf { it > 0 }?.let { id ->
        OutlinedButton({ work.openDocument("label", id, "Etichetă ${clean(order, "order_no")}") }, Modifier.fillMaxWidth(), enabled = !work.busy) { Text("Etichetă") }
    }
    OutlinedButton({ work.openHandover() }, Modifier.fillMaxWidth()) { Text("Predare") }
    // Order actions send the order id held by WorkState, not the displayed row, with factory set.
    ask?.let { action ->
        AlertDialog({ ask = null }, title = { Text("${WorkPolicy.orderAction(action)}?") }, text = { Text(clean(order, "order_no")) },
            confirmButton = { TextButton({ ask = null; work.write(action, JSONObject().put("order_id", work.orderId), factory = true) }) { Text("Confirmă") } },
            dismissButton = { TextButton({ ask = null }) { Text("Anulează") } })
    }
}
