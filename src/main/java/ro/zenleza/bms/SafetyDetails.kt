/*
 * Snapshot of fault and contactor state, current limits, the extreme cell voltages with their
 * module and index, deltaMv, and temperature extremes.
 */
package ro.zenleza.bms

data class SafetyDetails(
    val faultState: String,
    val faultCode: String,
    val faultText: String,
    val contactorState: String,
    val lastOpenReason: String,
    val chargeLimitA: Double,
    val dischargeLimitA: Double,
    val minCellV: Double,
    val minCellModule: Int,
    val minCellIndex: Int,
    val maxCellV: Double,
    val maxCellModule: Int,
    val maxCellIndex: Int,
    val deltaMv: Double,
    val minTempC: Double,
    val maxTempC: Double,
)
