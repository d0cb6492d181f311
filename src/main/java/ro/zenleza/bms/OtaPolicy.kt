/*
 * Pure decisions over a Battery snapshot and the current time, used by OtaNotifications to trust
 * an online state, offer firmware and announce connection changes.
 */
package ro.zenleza.bms

object OtaPolicy {
    fun suffixMatches(serial: String, input: String): Boolean = SerialConfirmation.matches(serial, input)

    /**
     * For example, a battery last seen 10 s ago gives 10_000, which is inside the range;
     * timestamps up to 5 s in the future are also accepted.
     */
    fun visibleOnline(battery: Battery, now: Long): Boolean =
        battery.ota.activeAt(now) || battery.statusTone in setOf("ok", "fault") && battery.lastSeenTs > 0 && now - battery.lastSeenTs in -5_000..30_000

    /**
     * null means no verdict, which comes from read failures, an unknown tone or an active OTA.
     */
    fun onlineState(battery: Battery, now: Long): Boolean? = when {
        battery.ota.readFailed || battery.statusTone == "unknown" -> null
        battery.ota.activeAt(now) -> null
        battery.statusTone == "offline" -> false
        battery.statusTone in setOf("ok", "fault") -> LivePolicy.fresh(battery.lastSeenTs, now)
        else -> null
    }

    /**
     * Non-null only for a confirmed online battery with a release, and it changes whenever a
     * different release comes first.
     */
    fun notificationKey(battery: Battery, now: Long = System.currentTimeMillis()): String? =
        (onlineState(battery, now) == true).takeIf { it }
            ?.let { battery.ota.available.firstOrNull() }?.let { release -> "available:${battery.id}:${release.id}:${release.version}" }

    /**
     * Returns the new state only for a real transition between two known states.
     */
    fun connectionChange(previous: Boolean?, current: Boolean?): Boolean? = when {
        current == null || previous == null || previous == current -> null
        else -> current
    }
}
