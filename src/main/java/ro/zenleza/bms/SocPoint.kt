/*
 * One soc reading at ts, optionally marked as starting after a break.
 */
package ro.zenleza.bms

data class SocPoint(
    val ts: Long,
    val soc: Double,
    val breakBefore: Boolean = false,
)
