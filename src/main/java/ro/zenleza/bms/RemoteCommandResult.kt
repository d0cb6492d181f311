/*
 * Holds a remote command's status and last seen state; message maps the status to user text,
 * treating any unknown status as pending.
 */
package ro.zenleza.bms

data class RemoteCommandResult(val status: String, val state: Map<String, Any?>?) {
    val message: String get() = when (status) {
        "confirmed" -> "Starea solicitată este confirmată de Master."
        "acknowledged" -> "Masterul a confirmat primirea comenzii. Verifică efectul în datele live."
        else -> "Confirmare în așteptare: răspunsul Masterului nu a fost confirmat. Comanda poate fi deja aplicată; nu a fost retrimisă."
    }
}
