package ro.zenleza.bms

import androidx.compose.runtime.Composable

/** The selected battery: details, OTA panel, clear faults and the factory tools. */
@Composable
fun BatteryScreen(model: MobileState) {
}
