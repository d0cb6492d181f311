/*
 * Draws the detail screen for the battery selected in MobileState: pack, safety and module
 * readings, clearing of stored faults, and the firmware (OTA) panel. For the factory role it adds
 * Master settings, remote control, diagnostic bypass, IO tests and rollout from the firmware
 * catalogue. Server actions are sent through MobileState calls such as factoryRequest, clearFaults
 * and startOta. Risky ones first fill the single ask slot, so only one confirmation dialog can be
 * open and its stored action runs only on confirm. model.factoryBusy and model.detailsFresh
 * disable buttons while a request runs or the readings are stale. Installing firmware uses its own
 * dialog, which needs the risks box ticked and the serial suffix typed.
 */
package ro.zenleza.bms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The ARGB values match workMuted, workMint and workGold in WorkUi, so both screens share one
 * look.
 */
private val BatMuted = Color(0xFF8E9FB4)
private val BatMint = Color(0xFF6BE6BD)
private val BatGold = Color(0xFFF1C379)
private val BatBlue = Color(0xFF87B8FF)

/**
 * Uses the device locale, so the decimal mark follows it; for example, 3.14159 with 2 digits gives
 * 3,14 under a Romanian locale.
 */
private fun num(value: Double, digits: Int = 1) = String.format(Locale.getDefault(), "%.${digits}f", value)
/**
 * Shows the time of day only; zero or negative stamps show a dash.
 */
private fun time(ms: Long) = if (ms > 0) SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(ms)) else "—"
/**
 * Accepts JSON numbers, strings or booleans: 1 and true read ACTIV, 0 and false read inactiv, and
 * anything else, including null, reads as a dash.
 */
private fun flag(value: Any?) = when (value?.toString()) { "1", "true" -> "ACTIV"; "0", "false" -> "inactiv"; else -> "—" }

@Composable
private fun Line(label: String, value: String, color: Color = Color.Unspecified) = Row(Modifier.fillMaxWidth()) {
    Text(label, Modifier.weight(1f), color = BatMuted, fontSize = 13.sp); Text(value, color = color, fontSize = 13.sp)
}

@Composable
private fun Tick(label: String, checked: Boolean, enabled: Boolean = true, change: (Boolean) -> Unit) =
    Row(Modifier.toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = change), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, null, enabled = enabled); Text(label, fontSize = 13.sp)
    }

/** The selected battery: details, OTA panel, clear faults and the factory tools. */
@Composable
fun BatteryScreen(model: MobileState) {
    // Nothing is drawn without a selected battery.
    val battery = model.selected ?: return
    // details may still be null while the battery row is known; the pack section checks it below.
    val details = model.details
    val ota = battery.ota
    // A missing fleet or user gives an empty role, which shows no factory tools.
    val role = model.fleet?.user?.role.orEmpty()
    // One busy flag gates every factory and fault-clearing button.
    val busy = model.factoryBusy
    var grouping by remember { mutableStateOf(false) }
    // Keyed on the battery and on showOtaDetails, so switching battery or a model request to show
    // OTA resets the panel to the model value; a manual toggle lasts until then.
    var otaOpen by remember(battery.id, model.showOtaDetails) { mutableStateOf(model.showOtaDetails) }
    // The release waiting in the install dialog; null means that dialog is closed.
    var start by remember { mutableStateOf<OtaRelease?>(null) }
    // One confirmation at a time: title, explanation and the action run on confirm.
    var ask by remember { mutableStateOf<Triple<String, String, () -> Unit>?>(null) }
    // The bypass ticks reset to false when the battery changes and are sent only through the apply
    // button.
    val bypass = remember(battery.id) { mutableStateMapOf("temperature" to false, "deltaV" to false, "allFaults" to false) }
    // Wraps a command as an RPC to the Master with a 15-second timeout, passing its params
    // unchanged.
    fun remote(c: FactoryCommand) = model.factoryRequest("remote", JSONObject().put("device_id", battery.id).put("type", "rpc")
        .put("method", c.method).put("params", c.params).put("timeout_ms", 15_000))
    // The IO request flattens index and state out of the params; optInt and optBoolean give 0 and
    // false when they are missing.
    fun io(c: FactoryCommand) = model.factoryRequest("io", JSONObject().put("device_id", battery.id).put("method", c.method)
        .put("index", c.params.optInt("index")).put("state", c.params.optBoolean("state")).put("io_input", c.ioInput).put("io_function", c.ioFunction))
    // Parks the command behind the shared dialog; send runs only when the user confirms.
    fun confirm(c: FactoryCommand, send: (FactoryCommand) -> Unit) { ask = Triple(c.title, c.explanation) { send(c) } }

    // A single scrolling column; safeDrawingPadding keeps content clear of the system bars and
    // cutouts.
    Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        TextButton({ model.back() }) { Text("‹ Înapoi la flotă") }
        // A blank name falls back to the serial.
        Text(battery.name.ifBlank { battery.serial }, fontSize = 24.sp)
        // Blank serial or model parts are dropped, so no stray separator is shown.
        Text(listOf(battery.serial, battery.model).filter(String::isNotBlank).joinToString(" · "), color = BatMuted)
        // Any tone other than ok, fault or updating is shown in gold.
        Text(battery.status, color = when (battery.statusTone) { "ok" -> BatMint; "fault" -> MaterialTheme.colorScheme.error; "updating" -> BatBlue; else -> BatGold })
        // Model errors are shown above the readings and do not hide them.
        model.error?.let { Text(it, color = BatGold) }
        // Live and stale readings get different text and colour, both with the last read time.
        Text(if (model.detailsFresh) "LIVE · citit la ${time(model.updatedAt)}" else "Date neconfirmate/vechi · ultima citire ${time(model.updatedAt)}",
            color = if (model.detailsFresh) BatMint else BatGold, fontSize = 13.sp)
        // Grafic SoC and Service call the model; Grup only opens the group dialog below.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ model.openSoc(battery) }) { Text("Grafic SoC") }
            OutlinedButton({ model.work.openDevice(battery) }) { Text("Service") }
            OutlinedButton({ grouping = true }) { Text("Grup") }
        }

        // A placeholder shows until the details arrive.
        if (details == null) Text("Se citesc datele bateriei…", color = BatMuted) else {
            val pack = details.pack; val s = details.safety
            WorkCard {
                Text("Pachet", fontSize = 17.sp)
                Line("SoC", "${num(pack.soc)} %"); Line("SoH", "${num(pack.soh)} %"); Line("Tensiune", "${num(pack.voltage)} V")
                // Direction comes from BatteryStatusClassifier on the current; the when has no
                // else, so any new BatteryStatus value must be handled here.
                Line("Curent", "${num(pack.current)} A · " + when (BatteryStatusClassifier.fromCurrent(pack.current)) {
                    BatteryStatus.CHARGING -> "Încărcare"; BatteryStatus.MAINTAINING -> "Menținere"
                    BatteryStatus.DISCHARGING -> "Descărcare"; BatteryStatus.IDLE -> "Repaus" })
                Line("Putere", "${num(pack.powerKw, 2)} kW"); Line("Cicluri", pack.cycles.toString()); Line("Stare", pack.state)
                Line("Online", if (pack.online) "da" else "nu", if (pack.online) BatMint else BatGold)
            }
            WorkCard {
                Text("Siguranță", fontSize = 17.sp)
                // A blank fault state or code is left out of the joined text, and a non-blank code
                // turns the line gold.
                Line("Avarie", listOf(s.faultState, s.faultCode).filter(String::isNotBlank).joinToString(" · "), if (s.faultCode.isNotBlank()) BatGold else Color.Unspecified)
                if (s.faultText.isNotBlank()) Text(s.faultText, color = BatGold, fontSize = 13.sp)
                Line("Contactori", s.contactorState); Line("Ultima deschidere", s.lastOpenReason)
                Line("Limită încărcare / descărcare", "${num(s.chargeLimitA)} / ${num(s.dischargeLimitA)} A")
                // The cell position is printed as M<module>/C<index>, for example M2/C14.
                Line("Celulă minimă", "${num(s.minCellV, 3)} V · M${s.minCellModule}/C${s.minCellIndex}")
                Line("Celulă maximă", "${num(s.maxCellV, 3)} V · M${s.maxCellModule}/C${s.maxCellIndex}")
                Line("Diferență celule", "${num(s.deltaMv, 0)} mV"); Line("Temperatură min / max", "${num(s.minTempC)} / ${num(s.maxTempC)} °C")
            }
            // Uses the same io readings, clock and online flag that the factory IO panel gets
            // below.
            PowerCircuitCard(details.io, model.nowMillis, details.pack.online)
            Text("Module (${details.modules.size})", fontSize = 17.sp)
            // One card per module, in the order the details list them.
            details.modules.forEach { m ->
                WorkCard {
                    Line("Modul ${m.id}", if (m.online) "online" else "offline", if (m.online) BatMint else BatGold)
                    Line("Tensiune", "${num(m.voltage, 2)} V")
                    // Either sensor may be null and then shows a dash; for example, 24.5 and null
                    // give 24.5 °C / —.
                    Line("Temperaturi", listOf(m.temperature1, m.temperature2).joinToString(" / ") { it?.let { t -> "${num(t)} °C" } ?: "—" })
                    Line("Celulă min / max", "${num(m.minCellV, 3)} / ${num(m.maxCellV, 3)} V"); Line("Diferență", "${num(m.deltaMv, 0)} mV")
                    // A no-break space keeps each cell label with its voltage when the line wraps.
                    Text(m.cells.joinToString("   ") { "C${it.index}\u00A0${num(it.voltage, 3)}" }, color = BatMuted, fontSize = 11.sp)
                }
            }
        }

        // Shown only to roles that LivePolicy lets clear faults.
        if (LivePolicy.canClear(role)) WorkCard {
            Text("Ștergere avarii", fontSize = 17.sp)
            Text("Șterge doar avariile memorate a căror cauză a dispărut. Protecțiile active rămân.", color = BatMuted, fontSize = 13.sp)
            // Clearing needs fresh readings and no running request; the note below explains the
            // disabled state.
            Button({ ask = Triple("Ștergi avariile memorate?", "Masterul confirmă ce s-a șters. Nu se trimite reboot sau deblocare și protecțiile active nu sunt ocolite.") { model.clearFaults() } },
                enabled = model.detailsFresh && !busy) { Text("Șterge avariile") }
            if (!model.detailsFresh) Text("Necesită date live de la baterie.", color = BatGold, fontSize = 12.sp)
            model.serviceMessage?.let { Text(it) }
        }

        OutlinedButton({ otaOpen = !otaOpen }) { Text(if (otaOpen) "Ascunde firmware (OTA)" else "Firmware (OTA)") }
        if (otaOpen) WorkCard {
            Text("Firmware ${ota.component}", fontSize = 17.sp)
            Line("Stare", ota.state); Text(ota.stage, color = BatMuted, fontSize = 13.sp)
            // The status label appears only while the OTA counts as active at the model clock.
            if (ota.activeAt(model.nowMillis)) Text(ota.statusLabel, color = BatBlue)
            // progress is a percent and the bar wants 0 to 1, so 40 becomes 0.4f.
            ota.progress?.let { p -> LinearProgressIndicator({ p / 100f }, Modifier.fillMaxWidth()) }
            Line("Versiune instalată", ota.installedVersion.ifBlank { "—" }); Line("Versiune țintă", ota.targetVersion.ifBlank { "—" })
            // The block reason, device error and app error share one list, with blanks dropped.
            listOf(ota.blockReason, ota.error, model.otaError.orEmpty()).filter(String::isNotBlank).forEach { Text(it, color = BatGold, fontSize = 13.sp) }
            model.otaMessage?.let { Text(it) }
            // One install button per release the battery reports as available.
            ota.available.forEach { r ->
                Text("${r.version} · ${r.channel}", fontSize = 15.sp); Text(r.notes, color = BatMuted, fontSize = 12.sp)
                // Picking a release only opens the install dialog; nothing is sent yet.
                Button({ start = r }, enabled = ota.canStart && !model.otaBusy) { Text("Instalează ${r.version}") }
            }
        }

        // Factory tools need the exact role string factory.
        if (role == "factory") {
            Text("Unelte fabrică", fontSize = 20.sp, color = BatMint)
            if (busy) Text("Se procesează cererea…", color = BatBlue)
            model.factoryMessage?.let { Text(it) }
            WorkCard {
                Text("Setări Master", fontSize = 17.sp)
                // Read only, so it goes straight to factoryRequest with no confirmation.
                OutlinedButton({ model.factoryRequest("settings", JSONObject().put("device_id", battery.id).put("mode", "read")) }, enabled = !busy) { Text("Citește setările") }
                // Each field shows the draft for its key if there is one, otherwise the Master
                // value as text.
                model.settingsDocument?.optJSONObject("settings")?.let { values ->
                    values.keys().asSequence().toList().forEach { key ->
                        OutlinedTextField(model.settingsDrafts[key] ?: values.opt(key).toString(), { model.settingsDrafts[key] = it }, Modifier.fillMaxWidth(),
                            enabled = !busy, label = { Text(key) }, singleLine = true)
                    }
                }
                // The save button appears only once some field has been edited.
                if (model.settingsDrafts.isNotEmpty()) Button({
                    // The drafts are copied on tap, so the dialog shows and sends exactly those
                    // values even if the drafts change before confirming.
                    val drafts = model.settingsDrafts.toMap()
                    ask = Triple("Salvezi setările?", drafts.entries.joinToString("\n") { "${it.key} = ${it.value}" } + "\n\nMasterul aplică valorile noi.") {
                        model.factoryRequest("settings", JSONObject().put("device_id", battery.id).put("mode", "write").put("values", JSONObject(drafts)))
                    }
                }, enabled = !busy) { Text("Salvează setările") }
            }
            WorkCard {
                Text("Control remote", fontSize = 17.sp)
                // Builds the same RPC shape as remote, but reads without a confirmation.
                OutlinedButton({ model.factoryRequest("remote", JSONObject().put("device_id", battery.id).put("type", "rpc").put("method", "getRemoteControlState").put("timeout_ms", 15_000)) },
                    enabled = !busy) { Text("Citește starea") }
                // Each flag goes through flag, so a key missing from the reply shows a dash.
                model.remoteState?.let { st ->
                    listOf("Blocare" to "remote_lockout_active", "Limitare" to "remote_derating_active", "Deconectare" to "remote_disconnect_active",
                        "Bypass temperatură" to "factory_temperature_bypass", "Bypass ΔV" to "factory_delta_v_bypass", "Bypass toate avariile" to "factory_all_faults_bypass")
                        .forEach { (label, key) -> Line(label, flag(st.opt(key))) }
                }
                // Each remote control gets on and off buttons that send the same method with
                // enabled true or false; for example, Blocare remote OFF sends setLockout with
                // enabled false after confirmation.
                listOf(Triple("setLockout", "Blocare remote", "Masterul oprește încărcarea și descărcarea până la deblocare."),
                    Triple("setDerating", "Limitare remote", "Masterul reduce curenții de încărcare și descărcare."),
                    Triple("setDisconnect", "Deconectare remote", "Masterul deschide contactorii; consumatorii rămân fără baterie.")).forEach { (method, title, text) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(title, Modifier.weight(1f), fontSize = 13.sp)
                        listOf(true, false).forEach { on ->
                            TextButton({ confirm(FactoryCommand("$title ${if (on) "ON" else "OFF"}", if (on) text else "Ridică: ${title.lowercase()}.", method, JSONObject().put("enabled", on)), ::remote) },
                                enabled = !busy) { Text(if (on) "Activează" else "Oprește") }
                        }
                    }
                }
                // Sends unlockRemoteControl with no params of its own.
                OutlinedButton({ confirm(FactoryCommand("Deblocare control remote", "Anulează blocarea, limitarea și deconectarea remote.", "unlockRemoteControl"), ::remote) },
                    enabled = !busy) { Text("Deblochează controlul remote") }
                Text("Bypass diagnostic fabrică", fontSize = 13.sp)
                // The ticks only edit the local map until the apply button is pressed.
                listOf("temperature" to "Temperatură", "deltaV" to "ΔV celule", "allFaults" to "Toate avariile").forEach { (key, label) ->
                    Tick(label, bypass[key] == true, !busy) { bypass[key] = it }
                }
                OutlinedButton({
                    // The ticked map becomes the params, for example
                    // {"temperature":true,"deltaV":false,"allFaults":false}, and the same JSON
                    // appears in the dialog text.
                    val params = JSONObject(bypass.toMap())
                    confirm(FactoryCommand("Bypass diagnostic", "Ocolește temporar protecțiile bifate ($params). Doar pentru diagnostic supravegheat.", "setFactoryDiagnosticBypass", params), ::remote)
                }, enabled = !busy) { Text("Aplică bypass") }
            }
            // IO tests need loaded details; each test is confirmed and then sent through io.
            if (details != null) FactoryIoPanel(details.io, model.nowMillis, details.pack.online, busy,
                inputTest = { ch ->
                    val state = ch.state != true
                    confirm(FactoryCommand("Test ${ch.label}", "Simulează ${ch.label} (${ch.functionLabel}) ca ${if (state) "ON" else "OFF"}. Funcția asociată poate acționa.",
                        "testInput", JSONObject().put("index", ch.index).put("state", state), ioInput = true, ioFunction = ch.functionCode), ::io)
                },
                outputTest = { ch, on ->
                    confirm(FactoryCommand("${ch.label} ${if (on) "ON" else "OFF"}", "Comută ieșirea ${ch.label} (${ch.functionLabel}). Echipamentul conectat poate porni sau opri.",
                        "setOutput", JSONObject().put("index", ch.index).put("state", on), ioInput = false, ioFunction = ch.functionCode), ::io)
                })
            WorkCard {
                Text("Catalog firmware", fontSize = 17.sp)
                // The catalogue request carries no body; the list below comes from model.catalog.
                OutlinedButton({ model.factoryRequest("catalog") }, enabled = !busy) { Text("Citește catalogul") }
                // Only object entries of the releases array are listed.
                model.catalog?.let { rows(it, "releases") }?.forEach { r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${clean(r, "version")} · ${clean(r, "channel")} · ${clean(r, "status")}", Modifier.weight(1f), fontSize = 13.sp)
                        TextButton({
                            ask = Triple("Distribui ${clean(r, "version")}?", "Versiunea se atribuie bateriei ${battery.serial}. Instalarea cere apoi confirmarea din panoul OTA.") {
                                // The rollout targets only this battery by id; installing still
                                // goes through the OTA panel.
                                model.factoryRequest("rollout", JSONObject().put("releaseId", r.optInt("id")).put("device_ids", JSONArray().put(battery.id)))
                            }
                        }, enabled = !busy) { Text("Distribuie") }
                    }
                }
            }
        }
    }

    // The dialog closes itself by clearing grouping.
    if (grouping) GroupBatteryDialog(model.work, battery) { grouping = false }
    // ask is cleared before the action runs, so the dialog closes and the action may queue another
    // confirmation.
    ask?.let { (title, text, action) ->
        AlertDialog({ ask = null }, title = { Text(title) }, text = { Text(text) },
            confirmButton = { TextButton({ ask = null; action() }) { Text("Confirmă") } },
            dismissButton = { TextButton({ ask = null }) { Text("Renunță") } })
    }
    start?.let { release ->
        var risks by remember(release) { mutableStateOf(false) }
        var suffix by remember(release) { mutableStateOf("") }
        AlertDialog({ start = null }, title = { Text("Instalezi ${release.version}?") }, text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Bateria se oprește controlat în timpul actualizării. Nu opri alimentarea până la confirmarea noii versiuni.")
                Tick("Am înțeles riscurile actualizării", risks) { risks = it }
                // Input passes through SerialConfirmation.uppercase and is cut to its first 5
                // characters.
                OutlinedTextField(suffix, { suffix = SerialConfirmation.uppercase(it).take(5) }, label = { Text("Ultimele 5 caractere ale seriei") }, singleLine = true)
            }
        }, confirmButton = {
            TextButton({ start = null; model.startOta(release, risksAccepted = true) },
                enabled = risks && OtaPolicy.suffixMatches(battery.serial, suffix)) { Text("Pornește actualizarea") }
        }, dismissButton = { TextButton({ start = null }) { Text("Renunță") } })
    }
}
