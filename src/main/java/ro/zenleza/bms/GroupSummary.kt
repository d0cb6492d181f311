package ro.zenleza.bms

/**
 * Aggregate for a group of banks. The means are computed from the members
 * that qualify; when some members are excluded, the summary is flagged
 * PARTIAL.
 */
data class GroupSummary(
    val total: Int,
    val socCount: Int,
    val powerCount: Int,
    val meanSoc: Double?,
    val netPowerKw: Double?,
) {
    /**
     * True when any member lacked a usable SoC or power reading, including stale members.
     */
    val partial get() = socCount < total || powerCount < total
}
