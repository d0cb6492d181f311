/*
 * Two Compose dialogs edit cloud battery groups through WorkState: one assigns a single battery to
 * a group or removes it, the other renames or deletes a whole group. Both read work.groups, which
 * maps battery ids to group names, and lock every input while work.groupsWriting is true. They
 * show work.groupsError and hand close to saveGroup as done.
 */
package ro.zenleza.bms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun GroupBatteryDialog(work: WorkState, battery: Battery, close: () -> Unit) {
    // Keyed on battery.id, so the field restarts from that battery's current group, or empty if it
    // has none, and survives configuration changes.
    var name by rememberSaveable(battery.id) { mutableStateOf(work.groups[battery.id] ?: "") }
    // Outside taps and back are ignored while a write is running, so the dialog stays open until
    // saveGroup calls done or shows groupsError.
    AlertDialog(onDismissRequest = { if (!work.groupsWriting) close() }, confirmButton = {
        TextButton(
            onClick = { work.saveGroup("assign", battery.id, name.trim(), done = close) },
            enabled = name.isNotBlank() && !work.groupsWriting
        ) { Text("Salvează") }
    }, dismissButton = { TextButton(onClick = close, enabled = !work.groupsWriting) { Text("Renunță") } },
        title = { Text("Grup baterie") }, text = {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.verticalScroll(rememberScrollState())
        ) {
            // Falls back to the serial when the battery name is blank.
            Text(battery.name.ifBlank { battery.serial })
            Text(
                "Grupurile se sincronizează pe telefoanele aceluiași cont. Nu schimbă setările bateriilor.",
                style = MaterialTheme.typography.bodySmall
            )
            // Any edit longer than 80 characters is rejected whole, so pasting 81 characters
            // leaves the field unchanged.
            OutlinedTextField(
                value = name,
                onValueChange = { if (it.length <= 80) name = it },
                enabled = !work.groupsWriting,
                label = { Text("Nume grup") },
                singleLine = true
            )
            // Each existing group name appears once, sorted. For example, groups {a→"Sud",
            // b→"Nord", c→"Sud"} give the buttons Nord and Sud. Tapping one only fills the field;
            // nothing is saved until Salvează.
            work.groups.values.distinct().sorted().forEach { TextButton(onClick = {
                name = it
            }, enabled = !work.groupsWriting) {
                Text(it)
            } }
            work.groupsError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The remove action is offered only when this battery already has a group.
            if (work.groups.containsKey(battery.id)) TextButton(
                onClick = { work.saveGroup("remove", battery.id, done = close) },
                enabled = !work.groupsWriting
            ) { Text("Elimină din gruparea cloud") }
        }
    })
}

@Composable
fun GroupManageDialog(work: WorkState, group: String, close: () -> Unit) {
    // Starts from the current group name. Both the "delete" and "rename" calls pass group as the
    // old name and the trimmed field as next.
    var name by rememberSaveable(group) { mutableStateOf(group) }
    // Plain remember, so delete mode is lost on configuration change. In delete mode the confirm
    // button stays enabled even when the name field is blank.
    var deleting by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!work.groupsWriting) close() },
        confirmButton = {
            TextButton(
                onClick = {
                    work.saveGroup(
                        if (deleting) "delete" else "rename",
                        name = group,
                        next = name.trim(),
                        done = close
                    )
                },
                enabled = !work.groupsWriting && (deleting || name.isNotBlank())
            ) { Text(if (deleting) "Desființează" else "Salvează") }
        },
        dismissButton = { TextButton(onClick = close, enabled = !work.groupsWriting) { Text("Renunță") } },
        title = { Text(if (deleting) "Desființezi grupul?" else "Gestionează grupul") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (deleting) Text("Bateriile rămân în cont, fără grup. Nu se trimit comenzi către ele.")
                else {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { if (it.length <= 80) name = it },
                        enabled = !work.groupsWriting,
                        label = { Text("Nume grup") },
                        singleLine = true
                    )
                    // The field is compared untrimmed against all existing names, excluding the
                    // group's own name, to warn that renaming onto another group merges its
                    // batteries.
                    if (name != group && work.groups.values.contains(name)) Text("Bateriile vor fi reunite cu grupul existent.")
                    // Switches to confirmation mode. The only way out is Renunță, which closes the
                    // dialog.
                    TextButton(onClick = { deleting = true }, enabled = !work.groupsWriting) {
                        Text(
                            "Desființează grupul",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
                // Shown in both modes, below the mode-specific content.
                work.groupsError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        })
}
