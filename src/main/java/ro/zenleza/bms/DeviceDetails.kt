/*
 * Groups one pack's details, safety data, module layout and I/O; source time defaults to zero.
 */
package ro.zenleza.bms

data class DeviceDetails(
    val pack: PackDetails,
    val safety: SafetyDetails,
    val moduleCount: Int,
    val cellsPerModule: Int,
    val installedCells: Int,
    val modules: List<ModuleDetails>,
    val sourceTimeMs: Long = 0L,
    val io: IoDetails = IoDetails(),
)
