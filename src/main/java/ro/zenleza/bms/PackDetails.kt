/*
 * Plain value holder for a battery pack's measured figures and reported state.
 */
package ro.zenleza.bms

data class PackDetails(
    val soc: Double,
    val soh: Double,
    val voltage: Double,
    val current: Double,
    val powerKw: Double,
    val cycles: Int,
    val state: String,
    val online: Boolean,
)
