/*
 * Immutable snapshot of a user's fleet: stats, batteries, generation time and daily kWh totals.
 */
package ro.zenleza.bms

data class Dashboard(
    val user: AppUser,
    val stats: FleetStats,
    val batteries: List<Battery>,
    val generatedAt: Long,
    val dailyChargeKwh: Double = 0.0,
    val dailyDischargeKwh: Double = 0.0,
    val dailyCovered: Int = 0,
    val dailyChecked: Int = 0,
)
