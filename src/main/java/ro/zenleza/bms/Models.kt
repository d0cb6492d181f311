package ro.zenleza.bms

/**
 * Batteries that may contribute to fleet aggregates: status tone "ok" or
 * "fault", a fresh last-seen time relative to the fleet's generation time,
 * and a finite power reading. A battery with a fault tone still counts
 * while its telemetry is fresh.
 */
fun freshFleetBatteries(fleet: Dashboard): List<Battery> = fleet.batteries.filter {
    // Age is measured against fleet.generatedAt, not the local clock, so one snapshot gives one
    // result.
    it.statusTone in setOf("ok", "fault") &&
        it.lastSeenTs > 0L &&
        LivePolicy.fresh(it.lastSeenTs, fleet.generatedAt) &&
        it.powerKw.isFinite()
}
