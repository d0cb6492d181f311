/*
 * Wraps a JSON-over-HTTP mobile API for battery devices. Each asynchronous call builds a request,
 * parses the reply into model objects and passes a Result to its callback on a background thread.
 * Calls go through execute, which runs state-changing commands one at a time on a single-threaded
 * executor and runs reads on a two-thread pool. cancelReads can interrupt the latest read and
 * disconnect open reads. request handles every JSON exchange and registers plain GETs on the main
 * endpoint in readConnections so they can be disconnected. document streams HTML over its own
 * connection, and close shuts both executors down.
 */
package ro.zenleza.bms

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * One instance owns both executors and the read-connection set; after close its executors accept
 * no further calls.
 */
class ApiClient {
    companion object {
        private const val base = "https://bms.vendor.example/mobile-api.php"
        /**
         * All timeouts are in milliseconds: 8 s to connect, 12 s to read for cancellable GETs, 35
         * s to read otherwise; documents are capped at 8,000,000 bytes.
         */
        private const val connectTimeout = 8_000
        private const val maxDocumentBytes = 8_000_000
        private const val readTimeout = 12_000
        private const val longReadTimeout = 35_000
    }

    /**
     * Up to two reads run at the same time; extra reads queue.
     */
    private val reads = Executors.newFixedThreadPool(2)
    /**
     * Commands run strictly in submission order, so a login, OTA start or fault clear never
     * overlaps another command.
     */
    private val commands = Executors.newSingleThreadExecutor()
    /**
     * A concurrent set, because worker threads add and remove connections while cancelReads
     * iterates on another thread.
     */
    private val readConnections = ConcurrentHashMap.newKeySet<HttpURLConnection>()
    /**
     * Holds only the most recently submitted read, so cancelReads can interrupt that one task;
     * earlier reads stop only when their connections are disconnected.
     */
    private var readTask: Future<*>? = null

    fun login(email: String, password: String, callback: (Result<LoginSession>) -> Unit) = execute(callback, command = true) {
        val response = request("?action=login", "POST", body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("deviceName", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"))
        // A missing token or user object throws here, and the callback receives a failure.
        LoginSession(response.getString("token"), parseUser(response.getJSONObject("user")))
    }

    /**
     * The user and stats objects are required, but a missing daily object or daily field yields 0
     * for that value.
     */
    fun dashboard(token: String, callback: (Result<Dashboard>) -> Unit) = execute(callback) {
        val response = request("?action=bootstrap", "GET", token)
        val devices = parseBatteries(response)
        val stats = response.getJSONObject("stats")
        Dashboard(parseUser(response.getJSONObject("user")),
            FleetStats(stats.optInt("total"), stats.optInt("online"), stats.optInt("fault"), stats.optInt("offline"), stats.optInt("updating")),
            devices,
            generatedAt = response.optLong("generatedAt"),
            dailyChargeKwh = response.optJSONObject("daily")?.optDouble("chargeKwh", 0.0) ?: 0.0,
            dailyDischargeKwh = response.optJSONObject("daily")?.optDouble("dischargeKwh", 0.0) ?: 0.0,
            dailyCovered = response.optJSONObject("daily")?.optInt("covered", 0) ?: 0,
            dailyChecked = response.optJSONObject("daily")?.optInt("checked", 0) ?: 0)
    }

    /**
     * The reply body is discarded; success means only that request did not throw.
     */
    fun refreshDaily(token: String, callback: (Result<Unit>) -> Unit) = execute(callback) {
        request("?action=daily", "GET", token)
        Unit
    }

    fun logout(token: String, callback: (Result<Unit>) -> Unit) = execute(callback, command = true) {
        request("?action=logout", "POST", token, JSONObject())
        Unit
    }

    fun ota(token: String, callback: (Result<List<Battery>>) -> Unit) = execute(callback) { otaSnapshot(token) }

    /**
     * Runs synchronously on the caller's thread and throws instead of reporting through a
     * callback.
     */
    fun otaSnapshot(token: String): List<Battery> = parseBatteries(request("?action=ota", "GET", token))

    fun startOta(token: String, deviceId: String, releaseId: Int, risksAccepted: Boolean, callback: (Result<JSONObject>) -> Unit) =
        execute(callback, command = true) {
            // A fresh requestId is generated on each call, so calling startOta again sends a
            // distinct request rather than a repeat of the earlier one.
            request("?action=ota", "POST", token, JSONObject()
                .put("device_id", deviceId)
                .put("releaseId", releaseId)
                .put("risksAccepted", risksAccepted)
                .put("disclaimerVersion", 1)
                .put("requestId", UUID.randomUUID().toString()))
        }

    fun socHistory(
        token: String,
        id: String,
        minutes: Int,
        end: Long?,
        cursor: Long?,
        callback: (Result<SocHistoryPage>) -> Unit
    ) = execute(callback) {
        // Only the device id is encoded; minutes, end and cursor are numbers. For example, end =
        // null and cursor = 42 give "...&minutes=60&cursor=42".
        val encoded = java.net.URLEncoder.encode(id, "UTF-8")
        val range = end?.let { "&end=$it" }.orEmpty()
        val page = cursor?.let { "&cursor=$it" }.orEmpty()
        val response = request(
            "?action=history-soc&device=$encoded&minutes=$minutes$range$page",
            "GET",
            token
        )
        // points, startTs, endTs, bucketMs and complete are required, and any of them missing
        // fails the whole page; breakBefore defaults to false.
        val source = response.getJSONArray("points")
        SocHistoryPage(
            startTs = response.getLong("startTs"),
            endTs = response.getLong("endTs"),
            bucketMs = response.getLong("bucketMs"),
            points = List(source.length()) { index ->
                source.getJSONObject(index).let { item -> SocPoint(item.getLong("ts"), item.getDouble("soc"), item.optBoolean("breakBefore")) }
            },
            complete = response.getBoolean("complete"),
            nextCursor = if (response.isNull("nextCursor")) null else response.getLong("nextCursor")
        )
    }

    /**
     * Returns an empty list when the devices array is absent; a malformed device entry throws and
     * fails the whole call.
     */
    private fun parseBatteries(response: JSONObject): List<Battery> = mutableListOf<Battery>().apply {
        response.optJSONArray("devices")?.let { devices ->
            repeat(devices.length()) { index ->
                val item = devices.getJSONObject(index)
                // A missing ota object becomes an empty one, so every OTA field takes its default,
                // such as state UNKNOWN and component BMS.
                val ota = item.optJSONObject("ota") ?: JSONObject()
                val releases = mutableListOf<OtaRelease>()
                ota.optJSONArray("available")?.let { available ->
                    repeat(available.length()) { releaseIndex ->
                        val release = available.getJSONObject(releaseIndex)
                        releases.add(OtaRelease(
                            release.getInt("id"),
                            release.optString("version"),
                            release.optString("channel"),
                            release.optString("status"),
                            release.optString("notes")
                        ))
                    }
                }
                // Only a finite number from 0 to 100 is kept, truncated. For example, 42.7 gives
                // 42, while 150 or a string gives null.
                val progressValue = (ota.opt("progress") as? Number)
                    ?.toDouble()
                    ?.takeIf { it.isFinite() && it in 0.0..100.0 }
                    ?.toInt()
                val otaInfo = OtaInfo(
                    ota.optString("state", "UNKNOWN"), ota.optBoolean("active"), progressValue,
                    ota.optLong("updatedAt"), ota.optString("targetVersion"),
                    ota.optString("installedVersion"), ota.optString("component", "BMS"),
                    ota.optString("sessionKey"), ota.optBoolean("stale"),
                    ota.optBoolean("canStart"), ota.optBoolean("betaEnabled"), ota.optBoolean("readFailed"),
                    releases, ota.optString("error"), ota.optString("blockReason")
                )
                // hasSoc is false when soc is absent, null or not a finite number; the soc value
                // itself then falls back to 0.0.
                val hasSoc = !item.isNull("soc") && item.optDouble("soc", Double.NaN).isFinite()
                val hasPower = !item.isNull("powerKw") && item.optDouble("powerKw", Double.NaN).isFinite()
                add(Battery(
                    item.optString("id"), item.optString("serial"), item.optString("name"), item.optString("model"),
                    item.optString("status", "Necunoscut"), item.optString("statusTone", "unknown"), item.optDouble("soc", 0.0), item.optDouble("powerKw", 0.0),
                    item.optLong("lastSeenTs"), otaInfo, hasSoc, hasPower,
                    item.optJSONObject("faultNotification")?.let { f ->
                        FaultSnapshot(
                            f.optBoolean("valid"), f.optBoolean("active"), f.optBoolean("critical"),
                            f.optLong("sampleTs"), f.optString("key"), f.optString("text")
                        )
                    }
                ))
            }
        }
    }

    /**
     * The pack, safety and topology objects are required; modules and cells are optional and
     * become empty lists.
     */
    fun device(token: String, deviceId: String, callback: (Result<DeviceDetails>) -> Unit) = execute(callback) {
        val encoded = java.net.URLEncoder.encode(deviceId, "UTF-8")
        val json = request("?action=device&device=$encoded", "GET", token).getJSONObject("device")
        val pack = json.getJSONObject("pack")
        val safety = json.getJSONObject("safety")
        val topology = json.getJSONObject("topology")
        val modules = json.optJSONArray("modules")
        val parsedModules = if (modules == null) emptyList() else List(modules.length()) { moduleIndex ->
            val m = modules.getJSONObject(moduleIndex)
            val cells = m.optJSONArray("cells")
            val parsedCells = if (cells == null) emptyList() else List(cells.length()) { cellIndex ->
                val c = cells.getJSONObject(cellIndex)
                CellDetails(c.optInt("index"), c.optDouble("voltage"))
            }
            // Only the two temperatures can be null; other numeric fields become NaN through
            // optDouble when absent.
            ModuleDetails(m.optInt("id"), m.optBoolean("online"), m.optDouble("voltage"), m.nullableDouble("temperature1"), m.nullableDouble("temperature2"), m.optDouble("minCellV"), m.optDouble("maxCellV"), m.optDouble("deltaMv"), parsedCells)
        }
        DeviceDetails(
            PackDetails(pack.optDouble("soc"), pack.optDouble("soh"), pack.optDouble("voltage"), pack.optDouble("current"), pack.optDouble("powerKw"), pack.optInt("cycles"), pack.optString("state", "idle"), pack.optBoolean("online")),
            SafetyDetails(safety.optString("faultState", "none"), safety.optString("faultCode"), safety.optString("faultText"), safety.optString("contactorState", "unknown"), safety.optString("lastOpenReason", "none"), safety.optDouble("chargeLimitA"), safety.optDouble("dischargeLimitA"), safety.optDouble("minCellV"), safety.optInt("minCellModule"), safety.optInt("minCellIndex"), safety.optDouble("maxCellV"), safety.optInt("maxCellModule"), safety.optInt("maxCellIndex"), safety.optDouble("deltaMv"), safety.optDouble("minTempC"), safety.optDouble("maxTempC")),
            topology.optInt("modules"), topology.optInt("cellsPerModule"), topology.optInt("installedCells"), parsedModules,
            sourceTimeMs = json.optLong("sourceTimeMs", 0L),
            io = parseIo(json.optJSONObject("io"))
        )
    }

    /**
     * Without an io object, only a zero source time is supplied. A missing contactors object
     * leaves all three contactor states null, through the null-receiver extension below.
     */
    private fun parseIo(root: JSONObject?): IoDetails {
        if (root == null) return IoDetails(0L)
        val contactors = root.optJSONObject("contactors")
        return IoDetails(
            root.optLong("sourceTimeMs"),
            contactors.nullableBoolean("positive"),
            contactors.nullableBoolean("negative"),
            contactors.nullableBoolean("precharge"),
            parseIoChannels(root, "inputs", 9, "IN"),
            parseIoChannels(root, "outputs", 5, "OUT")
        )
    }

    /**
     * Returns null for a null receiver, a missing key or a non-boolean value, such as the string
     * "true".
     */
    private fun JSONObject?.nullableBoolean(key: String): Boolean? = this?.opt(key) as? Boolean

    /**
     * Always returns exactly count channels, labelled from 1. For example, inputs give IN1 to IN9
     * and outputs give OUT1 to OUT5, whether or not the array has that many entries.
     */
    private fun parseIoChannels(root: JSONObject, arrayName: String, count: Int, prefix: String): List<IoChannel> {
        val source = root.optJSONArray(arrayName)
        return List(count) { index ->
            val item = source?.optJSONObject(index)?.takeIf { it.opt("index") == index }
            // Only whole numbers from 0 to 255 are kept. For example, 3.0 gives 3, while 3.5 or
            // 300 give null.
            val functionCode = (item?.opt("functionCode") as? Number)?.toDouble()
                ?.takeIf { it.isFinite() && it in 0.0..255.0 && it == it.toInt().toDouble() }?.toInt()
            IoChannel(
                index, "$prefix${index + 1}", functionCode,
                item?.optString("functionLabel").takeUnless { it.isNullOrBlank() } ?: "Configurație indisponibilă",
                item.nullableBoolean("state"), item.nullableBoolean("testAllowed") == true
            )
        }
    }

    /**
     * Interrupting the task lets request notice the interrupt before connecting. Disconnecting the
     * registered connections unblocks reads already waiting on the network.
     */
    fun cancelReads() {
        readTask?.cancel(true)
        readConnections.forEach(HttpURLConnection::disconnect)
        readConnections.clear()
    }

    /**
     * Runs as a command only when a body is given, which also makes it a POST; a call without a
     * body is a GET on the read pool.
     */
    fun work(
        token: String,
        action: String,
        params: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
        factory: Boolean = false,
        callback: (Result<JSONObject>) -> Unit
    ) = execute(callback, command = body != null) {
        // The factory flag selects the factory path on the same host.
        val endpoint = if (factory) base.replace("/mobile-api.php", "/factory/mobile-work.php")
            else base.replace("/mobile-api.php", "/mobile-work.php")
        // Each key and value is form-encoded. For example, {"a b": "x"} becomes "&a+b=x".
        val query = params.entries.joinToString("") {
            "&${java.net.URLEncoder.encode(it.key, "UTF-8")}=${java.net.URLEncoder.encode(it.value, "UTF-8")}"
        }
        request("?action=$action$query", if (body == null) "GET" else "POST", token, body, endpoint).also {
            // request already rejects ok = false, but it accepts a missing ok; this requires ok to
            // be present and literally true.
            if (it.opt("ok") != true) throw IllegalArgumentException("Răspuns invalid de la serviciul de administrare.")
        }
    }

    fun document(token: String, device: String, kind: String, id: Int, callback: (Result<String>) -> Unit) =
        execute(callback) {
            // An unlisted kind throws before any connection is made, and the callback receives a
            // failure.
            require(kind in setOf("warranty", "datasheet", "ce", "receipt", "label"))
            val endpoint = base.replace("/mobile-api.php", if (kind == "label") "/factory/mobile-document.php" else "/mobile-document.php")
            val connection = URL(endpoint + "?kind=$kind&device=${java.net.URLEncoder.encode(device, "UTF-8")}&id=$id")
                .openConnection() as HttpURLConnection
            try {
                // With redirects disabled, a 3xx reply falls into the non-2xx branch and throws
                // instead of being followed.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = connectTimeout
                connection.readTimeout = longReadTimeout
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("Accept", "text/html")
                val status = connection.responseCode
                // errorStream can be null, and the read below then treats it as an immediate end
                // of stream.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val bytes = stream.use { input ->
                    val output = java.io.ByteArrayOutputStream()
                    val buffer = ByteArray(8_192)
                    // The loop stops once the buffer exceeds the cap, so an over-limit body is
                    // read only up to about one buffer past 8,000,000 bytes. A body of exactly
                    // 8,000,000 bytes still passes the check below.
                    while (output.size() <= maxDocumentBytes) {
                        val read = input?.read(buffer) ?: -1
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
                require(bytes.size <= maxDocumentBytes) { "Documentul este prea mare." }
                val body = String(bytes, Charsets.UTF_8)
                // The fallback message is used only when the error body does not parse as JSON.
                if (status !in 200..299) throw ApiException(status, runCatching { JSONObject(body).optString("message") }
                    .getOrDefault("Document indisponibil sau acces refuzat."))
                // Success needs both a text/html content type and an "<html" tag in any letter
                // case.
                require(connection.contentType?.contains("text/html") == true && body.contains("<html", true)) {
                    "Serverul nu a returnat documentul."
                }
                body
            } finally {
                connection.disconnect()
            }
        }

    /**
     * shutdownNow also interrupts running commands, and queued tasks never run, so their callbacks
     * are never invoked.
     */
    fun close() { cancelReads(); reads.shutdownNow(); commands.shutdownNow() }

    /**
     * Every factory call runs on the command executor, including plain reads.
     */
    fun factory(token: String, action: String, body: JSONObject?, callback: (Result<JSONObject>) -> Unit) =
        execute(callback, command = true) {
            val endpoint = base.replace("/mobile-api.php", "/factory/mobile-api.php")
            fun call(methodName: String, payload: JSONObject?) = request(
                "?action=$methodName", if (payload == null) "GET" else "POST", token, payload, endpoint
            )
            // The device reply may arrive as a nested object or as a JSON string; anything
            // unparseable yields null.
            fun response(json: JSONObject): JSONObject? = when (val value = json.opt("response")) {
                is JSONObject -> value
                is String -> runCatching { JSONObject(value) }.getOrNull()
                else -> null
            }
            fun map(json: JSONObject?): Map<String, Any?> = json?.let { input ->
                buildMap { input.keys().forEach { put(it, input.opt(it)) } }
            } ?: emptyMap()

            // Non-remote actions, remote calls without a body and state reads are sent once. Other
            // remote methods go through RemoteCommandFlow.
            if (action != "remote" || body == null || body.optString("method") == "getRemoteControlState") {
                val result = call(action, body)
                if (action == "remote") {
                    val raw = response(result)
                    // A remote state read must carry a nested response whose ok is literally true.
                    if (raw == null || raw.opt("ok") != true) {
                        throw RemoteRejected("Starea Masterului nu a fost confirmată. Încearcă doar recitirea stării.")
                    }
                    result.put("response", JSONObject(RemoteCommandFlow.normalize(map(raw))))
                }
                result
            } else {
                // The flow receives callbacks to submit the command and to re-read the state. It
                // also gets a 750 ms pause and a test that treats I/O errors and HTTP 408, 500,
                // 502, 503 and 504 as ambiguous outcomes.
                val flow = RemoteCommandFlow.run(
                    method = body.optString("method"),
                    params = map(body.optJSONObject("params")),
                    submit = {
                        response(call(action, body))?.let(::map)
                    },
                    read = {
                        response(call(action, JSONObject()
                            .put("device_id", body.getString("device_id"))
                            .put("type", "rpc")
                            .put("method", "getRemoteControlState")
                            .put("timeout_ms", 15_000)))?.let(::map)
                    },
                    ambiguous = { error -> error is IOException ||
                        (error is ApiException && error.statusCode in listOf(408, 500, 502, 503, 504)) },
                    pause = { Thread.sleep(750) }
                )
                // Builds a synthetic reply from the flow's status, message and state, using JSON
                // null when there is no state.
                JSONObject()
                    .put("ok", true)
                    .put("remoteStatus", flow.status)
                    .put("message", flow.message)
                    .put("response", flow.state?.let(::JSONObject) ?: JSONObject.NULL)
            }
        }

    fun clearFaults(token: String, deviceId: String, callback: (Result<ClearFaultReceipt>) -> Unit) =
        execute(callback, command = true) {
        // One id is shared by the initial command and every result poll.
        val requestId = UUID.randomUUID().toString()
        fun submit(action: String): ClearFaultReceipt {
            val response = request("?action=service", "POST", token, JSONObject()
                .put("device_id", deviceId)
                .put("service_action", action)
                .put("request_id", requestId)
                .put("confirmed", true))
            // The nested response may be an object or a JSON string; an absent or unparseable
            // value fails the call.
            val body = response.opt("response").let {
                when (it) {
                    is JSONObject -> it
                    is String -> runCatching { JSONObject(it) }.getOrNull()
                    else -> null
                }
            } ?: throw IllegalStateException("Masterul nu a confirmat comanda. Necesită V140+.")
            // ok must be literally true and pending must be a real boolean.
            if (body.opt("ok") != true || body.opt("pending") !is Boolean) {
                throw IllegalArgumentException("Răspuns Master neconfirmat. Necesită V140+.")
            }
            // Accepts only non-negative whole numbers within the unsigned 32-bit range. For
            // example, 4294967295 is kept, while 4294967296, -1 or 1.5 give null.
            fun number(key: String): Long? = (body.opt(key) as? Number)?.toDouble()
                ?.takeIf { it.isFinite() && it >= 0.0 && it <= UInt.MAX_VALUE.toDouble() && it == it.toLong().toDouble() }
                ?.toLong()
            // A missing or rejected request_id becomes 0. validate runs on every receipt before it
            // is returned.
            return ClearFaultReceipt(number("request_id") ?: 0L, body.getBoolean("pending"),
                number("cleared_fault_bits"), number("remaining_fault_bits"), number("completed_ms"),
                number("rapid_shutdown_active"), number("fire_lockout_active")).also { it.validate() }
        }

        // The command is submitted once; afterwards the result is only polled,
        // a bounded number of times. It never submits the command again.
        var receipt = submit("clear-faults")
        // Each poll result is validated against the id from the first receipt.
        val completionRequestId = receipt.requestId
        var readbackAttempts = 0
        // The post-increment allows at most 12 polls, which is about 7.2 s of sleep plus request
        // time.
        while (receipt.pending && readbackAttempts++ < 12) {
            Thread.sleep(600)
            receipt = submit("clear-faults-result")
            receipt.validate(completionRequestId)
        }
        // A receipt still pending after the last poll becomes a failure for the caller.
        if (receipt.pending) throw IllegalStateException("Finalizarea nu este confirmată. Verifică bateria; comanda nu se repetă automat.")
        receipt
    }

    /**
     * The callback runs on the executor thread, and runCatching turns any exception, including an
     * interrupt, into a failure. A task cancelled before it starts never calls its callback.
     */
    private fun <T> execute(callback: (Result<T>) -> Unit, command: Boolean = false, operation: () -> T) {
        val task = (if (command) commands else reads).submit { callback(runCatching(operation)) }
        // Only reads are tracked, so cancelReads never touches commands.
        if (!command) readTask = task
    }

    private fun request(
        suffix: String,
        method: String,
        token: String = "",
        body: JSONObject? = null,
        endpoint: String = base
    ): JSONObject {
        // Only GETs to the main endpoint can be cancelled. Work, factory and document calls are
        // not registered.
        val cancellable = method == "GET" && endpoint == base
        val connection = URL(endpoint + suffix).openConnection() as HttpURLConnection
        if (cancellable) readConnections.add(connection)
        try {
            // Catches a cancelReads that arrived before this connection was registered or opened.
            if (cancellable && Thread.currentThread().isInterrupted) throw InterruptedException("Read cancelled")
            connection.requestMethod = method
            connection.connectTimeout = connectTimeout
            // Live reads get a shorter read timeout than other requests.
            connection.readTimeout = if (cancellable) readTimeout else longReadTimeout
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "Vendor-BMS-Android/0.19.0")
            if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // The body is written before responseCode is read, and that read is what sends the
                // request.
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // A missing stream gives an empty string.
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A body that is not valid JSON becomes an empty object. In a 2xx reply it passes the
            // ok check below, and callers using getString then fail.
            val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            if (status !in 200..299) throw ApiException(status, json.optString("message", "Serverul nu a putut procesa cererea."))
            // A missing ok counts as success; only an explicit false is rejected.
            if (!json.optBoolean("ok", true)) throw ApiException(status, json.optString("message", "Operația nu a fost confirmată."))
            return json
        } finally {
            // Runs on success and failure, so the set holds only connections in flight.
            readConnections.remove(connection)
            connection.disconnect()
        }
    }

    /**
     * A missing role defaults to user; the other fields become empty strings.
     */
    private fun parseUser(json: JSONObject) = AppUser(json.optString("name"), json.optString("email"), json.optString("company"), json.optString("role", "user"))
    /**
     * A present but non-numeric value gives NaN rather than null.
     */
    private fun JSONObject.nullableDouble(key: String): Double? = if (isNull(key) || !has(key)) null else optDouble(key)
}
