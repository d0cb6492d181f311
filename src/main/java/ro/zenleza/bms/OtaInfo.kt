/*
 * Carries OTA update state, defaulting to an inactive, unknown update, and derives liveness plus
 * Romanian status and stage labels from it.
 */
package ro.zenleza.bms

data class OtaInfo(
    val state: String = "UNKNOWN", val active: Boolean = false, val progress: Int? = null,
    val updatedAt: Long = 0L, val targetVersion: String = "", val installedVersion: String = "",
    val component: String = "BMS", val sessionKey: String = "",
    val stale: Boolean = false, val canStart: Boolean = false, val betaEnabled: Boolean = false,
    val readFailed: Boolean = false, val available: List<OtaRelease> = emptyList(),
    val error: String = "", val blockReason: String = "",
) {
    fun activeAt(now: Long): Boolean {
        // True only when active, stamped, and now is from 5_000 before to 900_000 after updatedAt;
        // updatedAt 1_000_000 with now 1_003_000 passes, with now 2_000_000 fails.
        return active && updatedAt > 0 && now - updatedAt in -5_000L..900_000L
    }

    /**
     * Ignores state; progress null gives "UPDATING", 42 gives "UPDATING · 42%".
     */
    val statusLabel: String get() = "UPDATING${progress?.let { " · $it%" }.orEmpty()}"
    /**
     * Unlisted states, including the default "UNKNOWN", get the no-update label.
     */
    val stage: String get() = when (state) {
        "WAITING", "PREPARING" -> "Pregătire și oprire controlată"
        "DOWNLOADING", "DOWNLOADED" -> "Transfer firmware"
        "VERIFYING", "VERIFIED" -> "Verificare pachet"
        "INSTALLING", "REBOOTING", "UPDATING", "FINALIZING" -> "Instalare / repornire · nu opri alimentarea"
        "INITIATED", "QUEUED" -> "Pachet atribuit · așteaptă Masterul"
        "UPDATED" -> "Versiune instalată confirmată"
        "UNCONFIRMED" -> "Starea actualizării nu este confirmată"
        "FAILED" -> "Actualizare eșuată"
        else -> "Nicio actualizare în curs"
    }
}
