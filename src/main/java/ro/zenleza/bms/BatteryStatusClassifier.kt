/*
 * Maps current in amps to a BatteryStatus by fixed thresholds; for example 0.5 gives MAINTAINING
 * and -0.1 gives IDLE.
 */
package ro.zenleza.bms

object BatteryStatusClassifier {
    fun fromCurrent(currentAmps: Double): BatteryStatus =
        if (currentAmps > 0.9) BatteryStatus.CHARGING
        else if (currentAmps > 0.2) BatteryStatus.MAINTAINING
        else if (currentAmps < -0.2) BatteryStatus.DISCHARGING else BatteryStatus.IDLE
}
