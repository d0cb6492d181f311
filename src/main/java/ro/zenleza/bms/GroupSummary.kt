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

fun summarizeGroup(batteries: List<Battery>, now: Long): GroupSummary {
    // Duplicate ids count once, so total and the counts share the same base.
    val members = batteries.distinctBy { it.id }
    val fresh = members.filter {
        it.statusTone in setOf("ok", "fault") && LivePolicy.fresh(it.lastSeenTs, now)
    }
    val soc = fresh.filter {
        // NaN, infinite or out-of-range SoC readings are excluded rather than clamped.
        it.socAvailable && it.soc.isFinite() && it.soc in 0.0..100.0
    }
    val power = fresh.filter {
        it.powerAvailable && it.powerKw.isFinite()
    }
    return GroupSummary(
        total = members.size,
        socCount = soc.size,
        powerCount = power.size,
        meanSoc = if (soc.isEmpty()) null else soc.map { it.soc }.average(),
        netPowerKw = if (power.isEmpty()) null else power.sumOf { it.powerKw },
    )
}
