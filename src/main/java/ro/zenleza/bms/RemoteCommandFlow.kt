/*
 * Sends a remote mode command once and grades how far its effect is confirmed. run rejects an
 * explicit refusal, then checks the reply against the flag values the method and params imply. If
 * that fails, it tries up to two reads separated by pause, and every reply goes through normalize
 * first.
 */
package ro.zenleza.bms

object RemoteCommandFlow {
    private val modes = listOf("lockout", "derating", "disconnect")
    /**
     * Maps booleans, 1/0 numbers and their string forms to true or false; anything else, null
     * included, gives null and counts as unparseable.
     */
    private fun flag(value: Any?): Boolean? = when (value) {
        true, 1, 1L, 1.0, "1", "true" -> true
        false, 0, 0L, 0.0, "0", "false" -> false
        else -> null
    }
    fun normalize(state: Map<String, Any?>): Map<String, Any?> {
        val out = state.toMutableMap()
        // Copies remote_lockout_active into lockout (and likewise for the other modes) only when
        // lockout is absent, so an explicit mode key wins.
        modes.forEach { if (!out.containsKey(it) && out.containsKey("remote_${it}_active")) out[it] = out["remote_${it}_active"] }
        return out
    }
    private fun expected(method: String, params: Map<String, Any?>): Map<String, Boolean>? = when (method) {
        "setLockout", "setDerating", "setDisconnect" -> {
            val mode = when (method) { "setLockout" -> "lockout"; "setDerating" -> "derating"; else -> "disconnect" }
            // Enabling one mode expects it true and the other two false, while disabling expects
            // only that mode false. A non-flag enabled value yields null, so no read-back is
            // tried.
            flag(params["enabled"])?.let { if (it) modes.associateWith { name -> name == mode } else mapOf(mode to false) }
        }
        "unlockRemoteControl" -> modes.associateWith { false }
        "setFactoryDiagnosticBypass" -> mapOf("temperature" to "factory_temperature_bypass", "deltaV" to "factory_delta_v_bypass", "allFaults" to "factory_all_faults_bypass")
            .takeIf { map -> map.keys.none { flag(params[it]) == null } }
            ?.entries?.associate { (key, column) -> column to flag(params[key])!! }
        else -> null
    }
    @Throws(RemoteRejected::class)
    fun run(method: String, params: Map<String, Any?>, submit: () -> Map<String, Any?>?, read: () -> Map<String, Any?>?, ambiguous: (Throwable) -> Boolean, pause: () -> Unit): RemoteCommandResult {
        // Submit errors judged ambiguous become a null reply instead of failing, since the command
        // may still have been applied.
        val direct = try { submit() } catch (error: Exception) { if (ambiguous(error)) null else throw error }
        if (direct?.get("ok") == false) throw RemoteRejected("Masterul a refuzat comanda: ${direct["error"] ?: "motiv nespecificat"}")
        val expectedState = expected(method, params)
        if (runMatches(expectedState, direct)) return RemoteCommandResult("confirmed", normalize(direct!!))
        var status = "unconfirmed"
        if (expectedState != null) {
            // Keeps the last successful read when a later one fails
            var state: Map<String, Any?>? = null
            for (attempt in 0 until 2) {
                if (attempt > 0) pause()
                try { read()?.takeIf { it["ok"] == true }?.let { state = normalize(it) } } catch (error: Exception) { if (!ambiguous(error)) throw error }
                if (runMatches(expectedState, state)) return RemoteCommandResult("confirmed", state)
            }
            return RemoteCommandResult("unconfirmed", state)
        }
        if (direct?.get("ok") == true) status = "acknowledged"
        return RemoteCommandResult(status, direct)
    }
    private fun runMatches(expected: Map<String, Boolean>?, state: Map<String, Any?>?): Boolean = state?.get("ok") == true && expected != null && expected.all { flag(normalize(state)[it.key]) == it.value }
}
