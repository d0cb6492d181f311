/*
 * Holds the Compose-observable state of a screen flow and sends its network calls through
 * ApiClient, posting each reply to the main looper before touching state. Navigation methods set
 * route and the battery or order context, then open() bumps generation, wipes per-screen state and
 * calls reload(), which picks an endpoint by route. Read and document replies are dropped when
 * generation or the token changed meanwhile, while writes and group calls check only the token.
 * The busy, writing, groupsLoading, groupsWriting and directoryLoading flags each make a second
 * call of their kind return early instead of queueing.
 */
package ro.zenleza.bms

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * token is read when each request starts and again when its reply arrives, and a mismatch drops
 * the reply; changed is invoked after every successful write.
 */
class WorkState(
    private val token: () -> String,
    private val changed: () -> Unit,
) {
    private val api = ApiClient()
    /**
     * Replies are posted through this handler so every state change happens on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    // Bumped on every navigation so responses for a previous screen are ignored.
    private var generation = 0
    private var directoryLoading = false
    private var groupsLoading = false
    // Bumped on every group write so an in-flight group load is repeated afterwards.
    private var groupsRevision = 0

    var route by mutableStateOf<String?>(null)
        private set
    var battery by mutableStateOf<Battery?>(null)
        private set
    var orderId by mutableIntStateOf(0)
        private set
    var data by mutableStateOf<JSONObject?>(null)
        private set
    var history by mutableStateOf<JSONObject?>(null)
        private set
    var document by mutableStateOf<String?>(null)
        private set
    var documentTitle by mutableStateOf("")
        private set
    var busy by mutableStateOf(false)
        private set
    var writing by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var directory by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var groups by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var groupsError by mutableStateOf<String?>(null)
        private set
    var groupsWriting by mutableStateOf(false)
        private set
    /**
     * Remembers which screen opened the handover so back() can return to it.
     */
    private var parent = "device"

    fun loadGroups() {
        // A pending write blocks loading; saveGroup starts a fresh load itself once the write
        // succeeds.
        if (groupsLoading || groupsWriting) return
        val auth = token()
        // Example: revision 3 is captured, a save bumps it to 4, so the reply is discarded and the
        // load restarts to include the write.
        val revision = groupsRevision
        groupsLoading = true
        api.work(auth, "groups") { result ->
            main.post {
                if (auth != token()) return@post
                groupsLoading = false
                if (revision != groupsRevision) {
                    loadGroups()
                    return@post
                }
                result.onSuccess { payload ->
                    groupsError = null
                    val rows = payload.optJSONArray("groups") ?: JSONArray()
                    // Maps device_id to group_name; if a device appears twice, the later row wins.
                    groups = buildMap {
                        for (index in 0 until rows.length()) {
                            val row = rows.getJSONObject(index)
                            put(row.getString("device_id"), row.getString("group_name"))
                        }
                    }
                }
                result.onFailure { groupsError = it.message ?: "Grupurile nu au putut fi sincronizate." }
            }
        }
    }

    fun saveGroup(operation: String, device: String = "", name: String = "", next: String = "", done: () -> Unit) {
        if (groupsWriting) return
        val auth = token()
        // Bumped before sending so a group load already in flight is repeated when it returns.
        groupsRevision++
        groupsWriting = true
        groupsError = null
        // Every field is sent even when left at its empty default; done runs only on success,
        // after the reload is started.
        api.work(
            auth, "groups",
            body = JSONObject().put("operation", operation).put("device_id", device)
                .put("name", name).put("new_name", next),
        ) { result ->
            main.post {
                if (auth != token()) return@post
                groupsWriting = false
                result.onSuccess { loadGroups(); done() }
                result.onFailure { groupsError = it.message ?: "Salvare neconfirmat\u0103. Re\u00eencarc\u0103 grupurile." }
            }
        }
    }

    fun clear() {
        // Full reset, including the directory and group caches and every in-flight flag; bumping
        // generation drops pending read replies.
        generation++; route = null; battery = null; data = null; history = null; document = null
        directory = emptyMap()
        groups = emptyMap()
        groupsError = null
        groupsLoading = false
        groupsWriting = false
        busy = false; writing = false; directoryLoading = false; error = null; message = null
    }

    fun close() {
        // Leaves the screen but keeps the caches and the writing flag, so a pending write still
        // clears writing when it returns.
        generation++; route = null; battery = null; data = null; history = null; document = null
        error = null; message = null; busy = false
    }

    fun dismissDocument() {
        document = null
    }

    fun back() {
        // Order matters: an open document closes first, then handover returns to its parent, an
        // order returns to the list, and anything else closes.
        when {
            document != null -> dismissDocument()
            route == "handover" -> when {
                parent == "order" -> openOrder(orderId)
                // Returning through openDevice resets orderId to 0.
                battery != null -> openDevice(battery!!)
                else -> close()
            }
            route == "order" -> openOrders()
            else -> close()
        }
    }

    fun openDevice(value: Battery) {
        battery = value; orderId = 0; open("device")
    }

    fun openOrders() {
        battery = null; orderId = 0; open("orders")
    }

    fun openOrder(id: Int) {
        orderId = id; open("order")
    }

    fun openClaim() {
        open("claim")
    }

    fun openHandover() {
        // Takes the current route, so a handover opened from "order" returns to the order; orderId
        // decides only when no route is set.
        parent = route ?: if (orderId > 0) "order" else "device"
        open("handover")
    }

    private fun open(value: String) {
        // Invalidates replies of reads started for the previous screen.
        generation++
        route = value
        data = null; history = null; document = null; error = null; message = null; busy = false
        // The claim screen has nothing to fetch.
        if (value != "claim") reload()
    }

    /**
     * An order takes precedence; with orderId 0, battery must be set or the !! throws.
     */
    private fun params(): Map<String, String> =
        if (orderId > 0) mapOf("order_id" to orderId.toString()) else mapOf("device_id" to battery!!.id)

    fun reload() {
        // A null or "claim" route fetches nothing; orders, order and handover are read with
        // factory set.
        when (route) {
            "orders" -> read("orders", factory = true) { data = it }
            "order" -> read("order", mapOf("order_id" to orderId.toString()), true) { data = it }
            "device" -> {
                history = null
                read("detail", mapOf("device" to battery!!.id)) { data = it }
            }
            "handover" -> read("handover", params(), true) { data = it }
        }
    }

    fun moreOrders() {
        // A missing or non-numeric nextCursor means there is no further page.
        val cursor = (data?.opt("nextCursor") as? Number) ?: return
        read("orders", mapOf("before" to cursor.toString()), true) { next ->
            val orders = data?.optJSONArray("orders") ?: JSONArray()
            next.optJSONArray("orders")?.let { rows ->
                for (index in 0 until rows.length()) orders.put(rows.get(index))
            }
            // The new page is copied with the accumulated orders so its nextCursor drives the next
            // call, and the fresh object makes the change observable.
            data = JSONObject(next.toString()).put("orders", orders)
        }
    }

    fun loadHistory(more: Boolean = false) {
        val current = history
        val device = battery?.id ?: return
        val params = mutableMapOf("device" to device)
        if (more) {
            // Without a numeric cursor "1" is sent; the page is alarmPage plus one, so alarmPage 2
            // asks for page 3 and a missing value asks for 1.
            params["before"] = ((current?.opt("nextCursor") as? Number)?.toString() ?: "1")
            params["page"] = ((current?.optInt("alarmPage") ?: 0) + 1).toString()
        }
        read("history", params) { next ->
            if (more && current != null) listOf("events", "alarms").forEach { key ->
                val rows = JSONArray(current.optJSONArray(key)?.toString() ?: "[]")
                next.optJSONArray(key)?.let { added ->
                    for (index in 0 until added.length()) rows.put(added.get(index))
                }
                next.put(key, rows)
            }
            history = next
        }
    }

    fun loadDirectory() {
        // Loaded once and cached until clear() empties it; there is no generation check since it
        // is not tied to a screen.
        if (directoryLoading || directory.isNotEmpty()) return
        val auth = token()
        directoryLoading = true
        api.work(auth, "directory") { result ->
            main.post {
                if (auth != token()) return@post
                directoryLoading = false
                result.onSuccess { payload ->
                    val rows = payload.optJSONArray("devices") ?: return@onSuccess
                    directory = buildMap {
                        for (index in 0 until rows.length()) {
                            val row = rows.getJSONObject(index)
                            put(
                                row.getString("id"),
                                listOf(row.optString("customer"), row.optString("installer"))
                                    .filter(String::isNotBlank).joinToString(" · "),
                            )
                        }
                    }
                }
            }
        }
    }

    private fun read(action: String, params: Map<String, String> = emptyMap(), factory: Boolean = false, done: (JSONObject) -> Unit) {
        // A call while busy is dropped, not queued; open() resets busy so the new screen can read
        // while an old reply is still pending.
        if (busy) return
        val auth = token(); val request = generation
        busy = true; error = null
        api.work(auth, action, params, factory = factory) { result ->
            main.post {
                // A stale reply leaves busy alone because the newer screen owns it now.
                if (request != generation || auth != token()) return@post
                busy = false
                result.onSuccess(done)
                result.onFailure {
                    // 401 and 403 wipe loaded content so nothing remains shown after access is
                    // refused.
                    if (it is ApiException && it.statusCode in listOf(401, 403)) {
                        data = null; history = null; document = null
                    }
                    error = it.message ?: "Citire indisponibil\u0103."
                }
            }
        }
    }

    fun write(action: String, body: JSONObject, factory: Boolean = false, done: (JSONObject) -> Unit = {}) {
        if (writing) return
        val auth = token(); val request = generation
        writing = true; error = null; message = null
        api.work(auth, action, body = body, factory = factory) { result ->
            main.post {
                if (auth != token()) return@post
                writing = false
                // The write ended after navigation: a success only signals changed(), with no
                // message, no done callback and no reload of the new screen; a failure shows its error.
                if (request != generation) {
                    result.onSuccess { changed() }
                    result.onFailure { error = (it.message ?: "Răspuns neconfirmat.") + " Nu repetăm automat cererea." }
                    return@post
                }
                // On success the message is shown, done runs, changed fires, and the current
                // screen is read again; reload is skipped if a read is already busy.
                result.onSuccess { payload -> message = payload.optString("message"); done(payload); changed(); reload() }
                result.onFailure { error = (it.message ?: "Răspuns neconfirmat.") + " Nu repetăm automat cererea." }
            }
        }
    }

    fun openDocument(kind: String, id: Int, title: String) {
        if (busy) return
        val auth = token(); val request = generation
        busy = true; error = null
        // With no battery selected, an empty device id is sent.
        api.document(auth, battery?.id ?: "", kind, id) { result ->
            main.post {
                if (request != generation || auth != token()) return@post
                busy = false
                result.onSuccess { html -> document = html; documentTitle = title }
                result.onFailure { error = it.message ?: "Document indisponibil." }
            }
        }
    }

    fun reportError(value: String) { error = value }

    /**
     * Resets all state, then closes the client; the instance is not meant to send requests
     * afterwards.
     */
    fun dispose() { clear(); api.close() }
}
