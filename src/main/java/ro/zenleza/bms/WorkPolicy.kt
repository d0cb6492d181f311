/*
 * Extracts a serial from free text, checks commissioning roles and maps status and action codes to
 * Romanian display labels.
 */
package ro.zenleza.bms

import java.util.Locale

object WorkPolicy {
    fun serial(input: String): String? {
        // Input longer than 2048 characters yields null without running the regex.
        if (input.length > 2048) return null
        val pattern = Regex("(?<![A-Z0-9])ZYRA-[A-Z0-9]{5}-[A-Z0-9]{5}(?![A-Z0-9])")
        // Matching runs on uppercased text, and the lookarounds reject serials inside longer
        // alphanumeric runs. It returns null unless exactly one distinct serial appears, so one
        // serial repeated twice is returned, while two different serials give null.
        return pattern.findAll(input.uppercase(Locale.ROOT)).map { it.value }.distinct().singleOrNull()
    }

    fun canCommission(role: String): Boolean = role in setOf("factory", "installer")

    /**
     * Matching ignores case. An unknown value is returned unchanged, and a blank one gets a
     * fallback label.
     */
    fun warrantyStatus(value: String): String = when (value.lowercase(Locale.ROOT)) {
        "active", "activa" -> "Activă"
        "expired", "expirata" -> "Expirată"
        "revoked", "cancelled", "anulata" -> "Anulată"
        "suspended" -> "Suspendată"
        "pending", "in asteptare" -> "În așteptare"
        else -> value.ifBlank { "Neconfirmată" }
    }

    /**
     * Matching is exact here, and unknown codes pass through as they are.
     */
    fun orderAction(value: String): String = when (value) {
        "start-order" -> "Pornește comanda"
        "delay-order" -> "Amână"
        "resume-order" -> "Reia producția"
        "finish-order" -> "Finalizează comanda"
        "cancel-order" -> "Anulează comanda"
        else -> value
    }

    fun orderStatus(value: String): String = when (value) {
        "pending_payment" -> "Plată în așteptare"
        "new" -> "Nouă"
        "manufacturing" -> "În producție"
        "delayed" -> "Amânată"
        "testing_certification" -> "Testare și certificare"
        "completed" -> "Finalizată"
        "cancelled" -> "Anulată"
        else -> value
    }
}
