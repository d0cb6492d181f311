package ro.zenleza.bms

/**
 * One input or output row of the Master. A null functionCode or state means unknown.
 */
data class IoChannel(
    val index: Int,
    val label: String,
    val functionCode: Int? = null,
    val functionLabel: String = "Configurație indisponibilă",
    val state: Boolean? = null,
    val testAllowed: Boolean = false,
) {
    /**
     * Agrees with the row's hint: only a fresh, known state of a known function that allows tests
     * (or is unused, code 0) can be tested, and never while a request runs.
     */
    fun canTest(input: Boolean, fresh: Boolean, busy: Boolean): Boolean =
        !busy && fresh && state != null && functionCode != null && (testAllowed || functionCode == 0)
}
