package ro.zenleza.bms

/**
 * Defaults give 9 inputs and 5 outputs labelled from 1 (index 0 is "IN1"); null contactor states
 * mean unknown.
 */
data class IoDetails(
    /** When the data behind these rows was read.
     *  0 = never seen -> nothing is fresh. */
    val sourceTimeMs: Long = 0L,
    val positive: Boolean? = null,
    val negative: Boolean? = null,
    val precharge: Boolean? = null,
    val inputs: List<IoChannel> = List(9) { IoChannel(it, "IN${it + 1}") },
    val outputs: List<IoChannel> = List(5) { IoChannel(it, "OUT${it + 1}") },
) {
    /** A contactor/IO state is only meaningful while the device is online
     *  and the data backing it is fresh. */
    fun fresh(now: Long, online: Boolean): Boolean =
        online && LivePolicy.fresh(sourceTimeMs, now)

    /** The value to display: the raw state, or null when the data is
     *  not fresh. */
    fun displayedState(state: Boolean?, now: Long, online: Boolean): Boolean? =
        if (fresh(now, online)) state else null
}
