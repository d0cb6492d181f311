package ro.zenleza.bms

object LivePolicy {
    // A status is current for this long once received.
    private const val FRESH_MS = 30_000L
    private const val CLOCK_SKEW_MS = 5_000L
    /** Base poll interval while a device is selected. */
    private const val BASE_SELECTED_MS = 1_200L

    fun fresh(sourceTime: Long, now: Long): Boolean {
        if (sourceTime <= 0L) return false
        val age = now - sourceTime
        // Fresh when age is from -5,000 through 30,000 ms inclusive, e.g. 10 s ahead is stale.
        return age in -CLOCK_SKEW_MS until (FRESH_MS + 1)
    }

    /** Base interval doubled per failure (at most three doublings),
     *  capped at 30 s. */
    fun interval(deviceSelected: Boolean, failures: Int): Long {
        val base = if (deviceSelected) BASE_SELECTED_MS else 3_000L
        // Unselected with 2 failures gives 3,000 × 4 = 12,000 ms; 5 failures count as 3, giving
        // 24,000.
        return (base * (1L shl failures.coerceIn(0, 3))).coerceAtMost(30_000L)
    }

    // Only these roles may clear:
    fun canClear(role: String): Boolean = role in setOf("factory", "installer")
}
