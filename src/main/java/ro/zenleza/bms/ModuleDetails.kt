/*
 * Immutable per-module snapshot: voltage, two nullable temperatures, cell-voltage extremes with
 * their spread, and per-cell details.
 */
package ro.zenleza.bms

data class ModuleDetails(
    val id: Int, val online: Boolean, val voltage: Double,
    val temperature1: Double?, val temperature2: Double?,
    val minCellV: Double, val maxCellV: Double, val deltaMv: Double,
    val cells: List<CellDetails>,
)
