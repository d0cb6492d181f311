/*
 * Records the result of a clear-fault request; message validates it, refuses pending receipts and
 * builds Romanian user text from cleared and hasRemaining.
 */
package ro.zenleza.bms

data class ClearFaultReceipt(
    val requestId: Long,
    val pending: Boolean,
    val cleared: Long? = null,
    val remaining: Long? = null,
    val completedMs: Long? = null,
    val rapidShutdown: Long? = null,
    val fireLockout: Long? = null
) {
    /**
     * True unless all three are exactly 0, so a null in any of them counts as remaining.
     */
    val hasRemaining: Boolean get() =
        !(remaining == 0L && rapidShutdown == 0L && fireLockout == 0L)

    fun validate(expected: Long? = null) {
        // Ids must fit the unsigned 32-bit range and, when expected is given, match it.
        require(requestId in 1L..0xFFFFFFFFL && (expected == null || requestId == expected)) {
            "Altă cerere de service sau răspuns nevalid. Rezultatul nu poate fi confirmat."
        }
        // Pending receipts skip the field checks entirely.
        if (!pending) {
            val values = listOf(cleared, remaining, completedMs)
            require(values.all { it != null && it in 0L..0xFFFFFFFFL } &&
                rapidShutdown in listOf(0L, 1L) && fireLockout in listOf(0L, 1L)) {
                "Răspuns Master incomplet. Ștergerea nu este confirmată."
            }
        }
    }

    fun message(): String {
        validate()
        // validate passes for pending receipts, so this rejects them separately with
        // IllegalStateException.
        check(!pending)
        return (if (cleared != 0L) "Avariile dispărute au fost confirmate. "
            else "Nicio avarie memorată ștearsă. ") +
            if (hasRemaining) "Există încă protecții active. Cauza trebuie remediată; nu au fost ocolite."
            else "Masterul nu mai raportează avarii locale active. Blocările remote nu au fost modificate."
    }
}
