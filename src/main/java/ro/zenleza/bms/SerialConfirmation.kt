package ro.zenleza.bms

import java.util.Locale

/** Public helpers for safety-critical serial confirmation. */
object SerialConfirmation {
    /**
     * Locale.ROOT keeps case mapping independent of device locale, such as Turkish dotless i.
     */
    fun uppercase(input: String): String = input.uppercase(Locale.ROOT)

    /** Accepts only the final five ASCII alphanumeric characters of the Master serial. */
    fun matches(serial: String, input: String): Boolean =
        serial.length >= 5 &&
            input.matches(Regex("[A-Za-z0-9]{5}")) &&
            serial.takeLast(5).equals(input, ignoreCase = true)
}
