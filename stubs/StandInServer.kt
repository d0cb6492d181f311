// Plain stand-in for the vendor's BMS server and update site, for tests and the start example only:
// a small HTTPS server on 127.0.0.1:443 that answers, from an in-memory world loaded from
// stubs/world.json, every call that ApiClient, WorkState and AppUpdates make. Not a rebuild.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import java.util.function.Consumer
import java.util.zip.CRC32
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.roundToLong
import kotlin.math.sin

/** A refusal: HTTP [code] with {"ok": false, "message": ...}. */
class Refusal(val code: Int, message: String) : Exception(message)

object StandIn {
    private const val SLOT = "stubs.StandIn.handler"
    private const val JSON = "application/json; charset=utf-8"
    private const val HTML = "text/html; charset=utf-8"
    private const val H = 3_600_000L
    private const val FACTORY_ONLY = "Doar personalul fabricii are acces."
    private val NULL = JSONObject.NULL
    /** The in-memory world: world.json as loaded, then changed by requests. Edit it under `synchronized(StandIn)`. */
    @Volatile lateinit var world: JSONObject; private set
    /** The bytes served as the app update APK; the manifest's sha256 and size follow them. */
    @Volatile var apk: ByteArray = ByteArray(0)
    /** Milliseconds by which the answer to an action (the `action` query value) is held, for a test to keep a request in flight. */
    @Volatile var delays: Map<String, Long> = emptyMap()

    private val handler = Consumer<Any> { handle(it as HttpExchange) }

    /** Binds the server once per JVM; every call makes this class loader's world the one that
     *  answers (each Robolectric sandbox has its own StandIn, the port is shared). */
    @Synchronized fun start() {
        if (!::world.isInitialized) reset()
        System.getProperties()[SLOT] = handler
        if (System.getProperty("$SLOT.bound") != null) return
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 32)
        // The default TLS provider: under Robolectric that is Conscrypt, as for the app's client side.
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
        @Suppress("UNCHECKED_CAST")
        server.createContext("/", HttpHandler { (System.getProperties()[SLOT] as Consumer<Any>).accept(it) })
        server.start()
        System.setProperty("$SLOT.bound", "1")
    }

    /** Reloads the world from stubs/world.json (relative to the working directory, the repo root)
     *  or from the file named by the system property stubs.world; drops sessions and changes. */
    @Synchronized fun reset() {
        world = JSONObject(File(System.getProperty("stubs.world") ?: "stubs/world.json").readText())
        for (key in listOf("sessions", "groups", "requests")) if (!world.has(key)) world.put(key, JSONObject())
        if (!world.has("receipts")) world.put("receipts", JSONArray())
        delays = emptyMap()
        apk = world.optJSONObject("app")?.let { runCatching { File(it.getString("apk")).readBytes() }.getOrNull() } ?: "stand-in".toByteArray()
    }

    /** The device with this id, for a test to adjust (fault, offlineHours, soc, offers, …). */
    fun device(id: String): JSONObject = devices().first { it.id == id }
    fun devices(): List<JSONObject> = world.getJSONArray("devices").objects()

    // ---- plumbing ----

    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }
    private fun array(items: List<Any>) = JSONArray().apply { items.forEach { put(it) } }
    private fun fail(code: Int, message: String): Nothing = throw Refusal(code, message)
    private val JSONObject.id: String get() = getString("id")
    private fun now() = System.currentTimeMillis()
    private fun msg(text: String) = JSONObject().put("message", text)
    private fun needPost(r: Request) { if (!r.post) fail(405, "Metodă nepermisă.") }
    private fun hash(s: String) = s.hashCode() and 0x7fffffff
    private fun round(v: Double, scale: Double = 10.0) = (v * scale).roundToLong() / scale
    private fun day(ts: Long) = SimpleDateFormat("yyyy-MM-dd").format(Date(ts))
    private fun esc(s: Any?) = s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun flag(v: Any?): Boolean? = when (v) { true, 1, 1L, "1", "true" -> true; false, 0, 0L, "0", "false" -> false; else -> if (v is Number && v.toDouble() in setOf(0.0, 1.0)) v.toDouble() == 1.0 else null }

    private class Request(x: HttpExchange) {
        val post = x.requestMethod == "POST"
        val query: Map<String, String> = x.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val body: JSONObject = x.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val token = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        operator fun get(key: String) = query[key].orEmpty()
    }

    private class Reply(val code: Int, val type: String, val bytes: ByteArray)
    private fun json(o: JSONObject) = Reply(200, JSON, (if (o.has("ok")) o else o.put("ok", true)).toString().toByteArray())

    private fun handle(x: HttpExchange) {
        delays[Regex("(?:^|&)action=([^&]*)").find(x.requestURI.rawQuery.orEmpty())?.groupValues?.get(1)]?.let { Thread.sleep(it) }
        val reply = try {
            synchronized(this) { route(x) }
        } catch (e: Exception) {
            val code = if (e is Refusal) e.code else if (e is org.json.JSONException || e is NumberFormatException) 400 else 500
            Reply(code, JSON, JSONObject().put("ok", false).put("message", if (code == 500) "Eroare internă a serverului." else e.message ?: "Cerere nevalidă.").toString().toByteArray())
        }
        x.responseHeaders.set("Content-Type", reply.type)
        x.sendResponseHeaders(reply.code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        x.responseBody.use { it.write(reply.bytes) }
    }

    private fun route(x: HttpExchange): Reply {
        val host = x.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = x.requestURI.path
        if (host == "updates.example") return updates(path)
        if (host != "bms.vendor.example") fail(404, "Gazdă necunoscută.")
        val r = Request(x)
        val action = r["action"]
        if (path == "/mobile-api.php" && action == "login") return json(login(r))
        val u = user(r)
        val factory = u.getString("role") == "factory"
        return when (path) {
            "/mobile-api.php" -> json(api(r, u, action))
            "/mobile-work.php" -> json(work(r, u, action))
            "/mobile-document.php", "/factory/mobile-document.php" -> {
                if (path.startsWith("/factory") != (r["kind"] == "label")) fail(404, "Document inexistent.")
                if (r["kind"] == "label" && !factory) fail(403, FACTORY_ONLY)
                Reply(200, HTML, document(r, u).toByteArray())
            }
            "/factory/mobile-api.php" -> if (factory) json(factoryApi(r, u, action)) else fail(403, FACTORY_ONLY)
            "/factory/mobile-work.php" -> if (factory || u.getString("role") == "installer" && action in setOf("handover", "sign")) json(factoryWork(r, u, action))
                else fail(403, FACTORY_ONLY)
            else -> fail(404, "Adresă inexistentă.")
        }
    }

    // ---- users and devices ----

    private fun users() = world.getJSONArray("users").objects()
    private fun user(r: Request): JSONObject {
        val email = world.getJSONObject("sessions").optString(r.token.ifEmpty { "-" }, "")
        return users().firstOrNull { it.getString("email") == email } ?: fail(401, "Sesiunea a expirat. Autentifică-te din nou.")
    }
    private fun publicUser(u: JSONObject) = JSONObject(u, arrayOf("name", "email", "company", "role"))

    private fun sees(u: JSONObject, d: JSONObject) = u.getString("role") == "factory" ||
        u.getString("email").let { it == d.optString("owner") || it == d.optString("installerAccount") }
    private fun visible(u: JSONObject) = devices().filter { sees(u, it) }
    private fun device(u: JSONObject, id: String): JSONObject {
        val d = devices().firstOrNull { it.id == id } ?: fail(404, "Bateria nu există.")
        return if (sees(u, d)) d else fail(403, "Nu ai acces la această baterie.")
    }

    private fun online(d: JSONObject) = d.optDouble("offlineHours", 0.0) <= 0.0
    private fun seen(d: JSONObject, now: Long) = if (online(d)) now else now - (d.optDouble("offlineHours") * H).toLong()
    private fun fault(d: JSONObject) = d.optJSONObject("fault")
    private fun updating(d: JSONObject) = d.optJSONObject("ota")?.optBoolean("active") == true
    private fun remote(d: JSONObject): JSONObject = d.optJSONObject("remote") ?: JSONObject().also { d.put("remote", it) }
    private fun closed(d: JSONObject) = online(d) && fault(d) == null && remote(d).let { !it.optBoolean("lockout") && !it.optBoolean("disconnect") }
    private fun power(d: JSONObject) = if (!closed(d)) 0.0 else round(d.optDouble("powerKw", 0.0) * if (remote(d).optBoolean("derating")) 0.5 else 1.0, 100.0)
    private fun tone(d: JSONObject) = when { updating(d) -> "updating"; !online(d) -> "offline"; fault(d) != null -> "fault"; else -> "ok" }
    private fun log(d: JSONObject, text: String) {
        (d.optJSONArray("log") ?: JSONArray().also { d.put("log", it) }).put(JSONObject().put("ts", now()).put("text", text))
    }
    private fun needLive(d: JSONObject) {
        if (!online(d)) fail(409, "Masterul este offline. Comanda nu a fost trimisă.")
        if (updating(d)) fail(409, "Actualizare firmware în curs. Comanda nu a fost trimisă.")
    }

    private fun summary(d: JSONObject, now: Long): JSONObject {
        val t = tone(d); val f = fault(d); val ts = seen(d, now); val p = power(d)
        val status = when (t) {
            "updating" -> "Actualizare firmware"; "offline" -> "Offline"
            "fault" -> "Avarie: " + f!!.optString("text")
            else -> if (!closed(d)) "Deconectată remote" else if (p > 0.05) "Încărcare" else if (p < -0.05) "Descărcare" else "Repaus"
        }
        return JSONObject(d, arrayOf("id", "serial", "name", "model")).put("status", status).put("statusTone", t)
            .put("soc", d.getDouble("soc")).put("powerKw", if (online(d)) p else NULL).put("lastSeenTs", ts).put("ota", ota(d, now))
            .put("faultNotification", JSONObject().put("valid", true).put("active", f != null).put("critical", f?.optBoolean("critical") == true)
                .put("sampleTs", ts).put("key", f?.let { d.id + ":" + it.optString("code") } ?: "").put("text", f?.optString("text") ?: ""))
    }

    // ---- OTA ----

    private fun releases() = world.getJSONArray("releases").objects()
    private fun releaseJson(r: JSONObject) = JSONObject(r, arrayOf("id", "version", "channel", "status", "notes"))
    private fun offered(d: JSONObject): List<JSONObject> {
        val ids = d.optJSONArray("offers")?.let { a -> List(a.length()) { a.getInt(it) } }.orEmpty()
        return releases().filter { it.getInt("id") in ids && it.getString("version") != d.getString("firmware") }
    }
    private fun blockReason(d: JSONObject) = when {
        updating(d) -> "Actualizare în curs."
        !online(d) -> "Bateria este offline."
        fault(d) != null -> "Avarie activă: remediază avaria înainte de actualizare."
        offered(d).isEmpty() -> "Nicio versiune nouă oferită pentru această baterie."
        else -> ""
    }
    private fun ota(d: JSONObject, now: Long): JSONObject {
        val o = d.optJSONObject("ota") ?: JSONObject()
        val block = blockReason(d)
        return JSONObject().put("state", o.optString("state", "IDLE")).put("active", o.optBoolean("active")).putOpt("progress", o.opt("progress"))
            .put("updatedAt", o.optLong("updatedAt")).put("targetVersion", o.optString("targetVersion")).put("installedVersion", d.getString("firmware"))
            .put("component", "BMS").put("sessionKey", o.optString("sessionKey")).put("stale", false).put("canStart", block.isEmpty())
            .put("betaEnabled", d.optBoolean("beta")).put("readFailed", false).put("error", o.optString("error")).put("blockReason", block)
            .put("available", array(offered(d).map(::releaseJson)))
    }
    private val steps = listOf("QUEUED" to 0, "DOWNLOADING" to 35, "DOWNLOADING" to 70, "VERIFYING" to 90, "INSTALLING" to 95, "UPDATED" to 100)
    /** Each OTA or fleet read, once answered, moves an active update one step on. */
    private fun advance(d: JSONObject, now: Long) {
        val o = d.optJSONObject("ota")?.takeIf { it.optBoolean("active") } ?: return
        val step = (o.optInt("step") + 1).coerceAtMost(steps.lastIndex)
        o.put("step", step).put("state", steps[step].first).put("progress", steps[step].second).put("updatedAt", now)
        if (step == steps.lastIndex) {
            o.put("active", false); d.put("firmware", o.getString("targetVersion"))
            log(d, "Firmware actualizat la V${o.getString("targetVersion")}.")
        }
    }
    private fun startOta(r: Request, u: JSONObject): JSONObject {
        val d = device(u, r.body.optString("device_id"))
        val release = offered(d).firstOrNull { it.getInt("id") == r.body.optInt("releaseId") }
        blockReason(d).takeIf { it.isNotEmpty() }?.let { fail(409, it) }
        if (release == null) fail(409, "Versiunea nu este oferită acestei baterii.")
        if (r.body.opt("risksAccepted") != true) fail(400, "Confirmă riscurile înainte de actualizare.")
        val now = now(); val v = release.getString("version")
        d.put("ota", JSONObject().put("state", "QUEUED").put("active", true).put("step", 0).put("progress", 0).put("updatedAt", now)
            .put("targetVersion", v).put("releaseId", release.getInt("id")).put("sessionKey", "ota-${d.id}-$now"))
        log(d, "Actualizare V$v atribuită de ${u.getString("name")}.")
        return msg("Actualizarea la V$v a fost atribuită. Masterul o preia la următoarea conectare.")
    }

    // ---- mobile-api.php ----

    private fun login(r: Request): JSONObject {
        needPost(r)
        val email = r.body.optString("email").trim().lowercase()
        val u = users().firstOrNull { it.getString("email") == email && it.getString("password") == r.body.optString("password") }
            ?: fail(401, "Email sau parolă incorectă.")
        val token = UUID.randomUUID().toString().replace("-", "")
        world.getJSONObject("sessions").put(token, email)
        return JSONObject().put("token", token).put("user", publicUser(u))
    }

    private fun daily(list: List<JSONObject>): JSONObject {
        val covered = list.filter(::online); val today = day(now())
        return JSONObject().put("chargeKwh", round(covered.sumOf { 2.0 + hash(it.id + today) % 90 / 10.0 }))
            .put("dischargeKwh", round(covered.sumOf { 1.5 + hash(today + it.id) % 80 / 10.0 }))
            .put("covered", covered.size).put("checked", list.size)
    }

    private fun api(r: Request, u: JSONObject, action: String): JSONObject {
        val now = now()
        return when (action) {
            "logout" -> JSONObject().also { world.getJSONObject("sessions").remove(r.token) }
            "bootstrap", "ota" -> {
                if (action == "ota" && r.post) return startOta(r, u)
                val list = visible(u); val tones = list.map(::tone)
                val out = JSONObject().put("devices", array(list.map { summary(it, now) }))
                if (action == "bootstrap") out.put("user", publicUser(u)).put("generatedAt", now).put("daily", daily(list)).put("stats", JSONObject()
                    .put("total", list.size).put("online", tones.count { it == "ok" }).put("fault", tones.count { it == "fault" })
                    .put("offline", tones.count { it == "offline" }).put("updating", tones.count { it == "updating" }))
                out.also { list.forEach { advance(it, now) } }
            }
            "daily" -> JSONObject().put("daily", daily(visible(u))).put("generatedAt", now)
            "history-soc" -> socHistory(r, device(u, r["device"]), now)
            "device" -> JSONObject().put("device", details(device(u, r["device"]), now))
            "service" -> service(r, u)
            else -> fail(404, "Acțiune necunoscută.")
        }
    }

    /** Buckets of one minute over [end - minutes, end]; ~150 buckets a page, the cursor being the last bucket sent. */
    private fun socHistory(r: Request, d: JSONObject, now: Long): JSONObject {
        val minutes = r["minutes"].toIntOrNull() ?: fail(400, "Parametrul minutes lipsește.")
        if (minutes !in listOf(30, 60, 180, 360, 720, 1440)) fail(400, "Fereastră nepermisă.")
        val bucket = 60_000L
        val end = r["end"].toLongOrNull() ?: now
        val start = end - minutes * bucket
        val cursor = r["cursor"].toLongOrNull()
        if (cursor != null && cursor !in start..end) fail(400, "Cursor nevalid.")
        val first = Math.floorDiv(start + bucket - 1, bucket) * bucket
        val from = if (cursor == null) first else (Math.floorDiv(cursor, bucket) + 1) * bucket
        val last = Math.floorDiv(end, bucket) * bucket
        val to = minOf(last, from + 149 * bucket)
        val h = hash(d.id); val lastSeen = seen(d, now); val soc = d.getDouble("soc")
        fun wave(ts: Long) = 14 * sin(ts / 5_400_000.0 + h % 7) + 2 * sin(ts / 700_000.0 + h % 3)
        fun value(ts: Long) = (soc + wave(ts) - wave(end)).coerceIn(0.0, 100.0)
        // Missing buckets: after the battery went offline, and 12 minutes every 6 hours (a link outage).
        fun missing(ts: Long) = ts > lastSeen || (ts / bucket + h) % 360 < 12
        val points = JSONArray()
        var ts = from
        while (ts <= to) {
            if (!missing(ts)) points.put(JSONObject().put("ts", ts).put("soc", round(value(ts))).put("breakBefore", ts > first && missing(ts - bucket)))
            ts += bucket
        }
        val complete = to >= last
        return JSONObject().put("startTs", start).put("endTs", end).put("bucketMs", bucket).put("points", points)
            .put("complete", complete).put("nextCursor", if (complete) NULL else to)
    }

    private fun details(d: JSONObject, now: Long): JSONObject {
        val on = online(d); val ts = seen(d, now); val f = fault(d); val rs = remote(d); val h = hash(d.id)
        val mods = d.optInt("modules", 4); val per = d.optInt("cellsPerModule", 16); val soc = d.getDouble("soc")
        val cells = List(mods) { m -> List(per) { c ->
            if (f != null && f.optInt("module") == m + 1 && f.optInt("cell") == c + 1) f.optDouble("cellV", 3.65)
            else round(3.22 + soc / 100 * 0.12 + ((h + m * 31 + c * 17) % 21 - 10) / 1000.0, 1000.0)
        } }
        val temps = List(mods) { m -> List(2) { k -> round(23.0 + (h + m * 7 + k * 3) % 60 / 10.0) } }
        val all = cells.flatMapIndexed { m, list -> list.mapIndexed { c, v -> Triple(m + 1, c + 1, v) } }
        val lo = all.minBy { it.third }; val hi = all.maxBy { it.third }
        val voltage = round(all.sumOf { it.third }, 100.0); val p = power(d)
        val settings = d.optJSONObject("settings") ?: JSONObject()
        val limit = { key: String -> if (!closed(d)) 0.0 else settings.optDouble(key, 100.0) * if (rs.optBoolean("derating")) 0.5 else 1.0 }
        val io = world.getJSONObject("io"); val ioState = d.optJSONObject("io") ?: JSONObject()
        fun channels(kind: String, key: String) = array(io.getJSONArray(kind).let { t -> List(t.length()) { i ->
            val c = t.getJSONArray(i)
            JSONObject().put("index", i).put("functionCode", c.getInt(0)).put("functionLabel", c.getString(1)).put("testAllowed", c.getBoolean(2))
                .put("state", ioState.optJSONArray(key)?.optBoolean(i) ?: c.getBoolean(3))
        } })
        return JSONObject().put("sourceTimeMs", ts)
            .put("pack", JSONObject().put("soc", soc).put("soh", d.optDouble("soh", 98.0)).put("voltage", voltage)
                .put("current", round(p * 1000 / voltage)).put("powerKw", p).put("cycles", d.optInt("cycles"))
                .put("state", if (f != null) "fault" else if (p > 0.05) "charging" else if (p < -0.05) "discharging" else "idle").put("online", on))
            .put("safety", JSONObject().put("faultState", if (f != null) "active" else "none").put("faultCode", f?.optString("code") ?: "")
                .put("faultText", f?.optString("text") ?: "").put("contactorState", if (!on) "unknown" else if (closed(d)) "closed" else "open")
                .put("lastOpenReason", when { f != null -> "fault"; rs.optBoolean("lockout") -> "remote_lockout"; rs.optBoolean("disconnect") -> "remote_disconnect"; else -> "none" })
                .put("chargeLimitA", limit("charge_limit_a")).put("dischargeLimitA", limit("discharge_limit_a"))
                .put("minCellV", lo.third).put("minCellModule", lo.first).put("minCellIndex", lo.second)
                .put("maxCellV", hi.third).put("maxCellModule", hi.first).put("maxCellIndex", hi.second)
                .put("deltaMv", round((hi.third - lo.third) * 1000)).put("minTempC", temps.flatten().min()).put("maxTempC", temps.flatten().max()))
            .put("topology", JSONObject().put("modules", mods).put("cellsPerModule", per).put("installedCells", mods * per))
            .put("modules", array(cells.mapIndexed { m, list ->
                JSONObject().put("id", m + 1).put("online", on).put("voltage", round(list.sum(), 100.0)).put("temperature1", temps[m][0]).put("temperature2", temps[m][1])
                    .put("minCellV", list.min()).put("maxCellV", list.max()).put("deltaMv", round((list.max() - list.min()) * 1000))
                    .put("cells", array(list.mapIndexed { c, v -> JSONObject().put("index", c + 1).put("voltage", v) }))
            }))
            .put("io", JSONObject().put("sourceTimeMs", ts).put("inputs", channels("inputs", "in")).put("outputs", channels("outputs", "out"))
                .put("contactors", if (!on) JSONObject() else JSONObject().put("positive", closed(d)).put("negative", closed(d)).put("precharge", false)))
    }

    /** clear-faults answers pending with a numeric id; clear-faults-result completes it and clears the fault. */
    private fun service(r: Request, u: JSONObject): JSONObject {
        val b = r.body
        val d = device(u, b.optString("device_id"))
        if (!r.post || b.opt("confirmed") != true) fail(400, "Comanda trebuie confirmată.")
        val key = b.optString("request_id").takeIf { it.isNotBlank() && it.length <= 100 } ?: fail(400, "request_id lipsește.")
        val requests = world.getJSONObject("requests")
        val receipt = when (b.optString("service_action")) {
            "clear-faults" -> requests.optJSONObject(key) ?: run {
                needLive(d)
                val id = CRC32().apply { update(key.toByteArray()) }.value.let { if (it == 0L) 1L else it }
                JSONObject().put("ok", true).put("request_id", id).put("pending", true).put("device", d.id).also { requests.put(key, it) }
            }
            "clear-faults-result" -> requests.optJSONObject(key)?.takeIf { it.getString("device") == d.id }?.also {
                if (it.getBoolean("pending")) {
                    val f = fault(d); val bits = f?.optLong("bits", 1L) ?: 0L; val stays = f?.optBoolean("persistent") == true
                    if (f != null && !stays) { d.remove("fault"); log(d, "Avarii șterse de ${u.getString("name")} (${f.optString("code")}).") }
                    it.put("pending", false).put("cleared_fault_bits", if (stays) 0 else bits).put("remaining_fault_bits", if (stays) bits else 0)
                        .put("completed_ms", 420 + bits % 100).put("rapid_shutdown_active", 0).put("fire_lockout_active", 0)
                }
            } ?: fail(404, "Cerere de service necunoscută.")
            else -> fail(400, "Acțiune de service necunoscută.")
        }
        return JSONObject().put("response", JSONObject(receipt.toString()).apply { remove("device") })
    }

    // ---- factory/mobile-api.php ----

    private val modes = listOf("lockout", "derating", "disconnect")
    private fun remoteState(d: JSONObject): JSONObject {
        val rs = remote(d); val n = { k: String -> if (rs.optBoolean(k)) 1 else 0 }
        return JSONObject().put("ok", true).put("remote_lockout_active", n("lockout")).put("remote_derating_active", n("derating"))
            .put("remote_disconnect_active", n("disconnect")).put("factory_temperature_bypass", n("temperature"))
            .put("factory_delta_v_bypass", n("deltaV")).put("factory_all_faults_bypass", n("allFaults"))
    }

    private fun factoryApi(r: Request, u: JSONObject, action: String): JSONObject {
        val b = r.body
        if (action == "catalog") return JSONObject().put("releases", array(releases().map(::releaseJson)))
        needPost(r)
        if (action == "rollout") {
            val release = releases().firstOrNull { it.getInt("id") == b.optInt("releaseId") } ?: fail(404, "Versiune inexistentă.")
            val ids = b.optJSONArray("device_ids") ?: fail(400, "device_ids lipsește.")
            var queued = 0
            for (i in 0 until ids.length()) devices().firstOrNull { it.id == ids.optString(i) }
                ?.takeIf { it.getString("firmware") != release.getString("version") }?.let { d ->
                    (d.optJSONArray("offers") ?: JSONArray().also { d.put("offers", it) }).let { if (release.getInt("id") !in List(it.length()) { k -> it.getInt(k) }) it.put(release.getInt("id")) }
                    queued++
                }
            val id = world.optInt("rollouts", 40) + 1
            world.put("rollouts", id)
            return JSONObject().put("rolloutId", id).put("queued", queued).put("failed", ids.length() - queued)
        }
        val d = device(u, b.optString("device_id"))
        return when (action) {
            "settings" -> {
                val s = d.optJSONObject("settings") ?: JSONObject().also { d.put("settings", it) }
                when (b.optString("mode")) {
                    "read" -> { if (!online(d)) fail(409, "Masterul este offline."); JSONObject().put("settings", JSONObject(s.toString())) }
                    "write" -> {
                        needLive(d)
                        val values = b.optJSONObject("values") ?: fail(400, "Nicio valoare de salvat.")
                        val parsed = values.keys().asSequence().associateWith { k ->
                            val v = values.get(k); val old = s.opt(k) ?: fail(400, "Setare necunoscută: $k.")
                            when (old) {
                                is Boolean -> flag(v)
                                is Number -> v.toString().trim().toDoubleOrNull()?.let { x -> if (old is Int && x == Math.rint(x)) x.toInt() else x }
                                else -> v.toString()
                            } ?: fail(400, "Valoare nevalidă pentru $k.")
                        }
                        parsed.forEach { (k, v) -> s.put(k, v) }
                        log(d, "Setări modificate: ${parsed.keys.joinToString()}.")
                        JSONObject().put("confirmed", true).put("message", "Setări aplicate.")
                    }
                    else -> fail(400, "Mod necunoscut.")
                }
            }
            "remote" -> {
                val method = b.optString("method"); val p = b.optJSONObject("params") ?: JSONObject(); val rs = remote(d)
                if (method != "getRemoteControlState") needLive(d) else if (!online(d)) fail(409, "Masterul este offline.")
                val error: String? = when (method) {
                    "getRemoteControlState" -> null
                    "setLockout", "setDerating", "setDisconnect" -> when (val on = flag(p.opt("enabled"))) {
                        null -> "parametrul enabled lipsește"
                        else -> { val mode = method.substring(3).lowercase(); if (on) modes.forEach { rs.put(it, it == mode) } else rs.put(mode, false); null }
                    }
                    "unlockRemoteControl" -> { modes.forEach { rs.put(it, false) }; null }
                    "setFactoryDiagnosticBypass" -> listOf("temperature", "deltaV", "allFaults").map { it to flag(p.opt(it)) }.let { v ->
                        if (v.any { it.second == null }) "parametri bypass nevalizi" else { v.forEach { rs.put(it.first, it.second!!) }; null }
                    }
                    else -> "metodă necunoscută"
                }
                if (error == null && method != "getRemoteControlState") log(d, "Comandă remote: $method.")
                JSONObject().put("response", if (error != null) JSONObject().put("ok", false).put("error", error) else remoteState(d))
            }
            "io" -> {
                needLive(d)
                val input = when (b.optString("method")) { "testInput" -> true; "setOutput" -> false; else -> fail(400, "Metodă I/O necunoscută.") }
                val template = world.getJSONObject("io").getJSONArray(if (input) "inputs" else "outputs")
                val index = b.optInt("index", -1).takeIf { it in 0 until template.length() } ?: fail(400, "Canal inexistent.")
                val c = template.getJSONArray(index)
                if (b.has("io_input") && b.opt("io_input") != input || b.optInt("io_function", -1) != c.getInt(0))
                    fail(409, "Configurația canalului s-a schimbat. Recitește detaliile.")
                if (!c.getBoolean(2) && c.getInt(0) != 0) fail(409, "Canal protejat: testul nu este permis.")
                val key = if (input) "in" else "out"
                val io = d.optJSONObject("io") ?: JSONObject().also { d.put("io", it) }
                val states = io.optJSONArray(key) ?: JSONArray(List(template.length()) { template.getJSONArray(it).getBoolean(3) }).also { io.put(key, it) }
                val state = flag(b.opt("state")) ?: !states.optBoolean(index)
                states.put(index, state)
                val label = (if (input) "IN" else "OUT") + (index + 1)
                log(d, "Test $label: ${if (state) "ON" else "OFF"}.")
                msg("$label (${c.getString(1)}): ${if (input) "test executat" else "comandă aplicată"}, stare ${if (state) "ON" else "OFF"}.")
            }
            else -> fail(404, "Acțiune necunoscută.")
        }
    }

    // ---- mobile-work.php ----

    private fun orders() = world.getJSONArray("orders").objects()
    private fun orderOf(d: JSONObject) = orders().firstOrNull { o -> o.optJSONArray("items").objects().any { it.optString("serial") == d.getString("serial") } }
    private fun warranty(d: JSONObject): JSONObject {
        val at = d.optLong("commissionedAt")
        if (at <= 0) return JSONObject().put("status", "pending").put("startDate", "").put("endDate", "")
        return JSONObject().put("status", "active").put("startDate", day(at)).put("endDate", day(at).let { "${it.take(4).toInt() + 10}${it.drop(4)}" })
    }

    private fun work(r: Request, u: JSONObject, action: String): JSONObject {
        val b = r.body; val email = u.getString("email")
        val groups = world.getJSONObject("groups").let { g -> g.optJSONObject(email) ?: JSONObject().also { g.put(email, it) } }
        return when (action) {
            "groups" -> if (!r.post) JSONObject().put("groups", array(visible(u).filter { groups.has(it.id) }
                .map { JSONObject().put("device_id", it.id).put("group_name", groups.getString(it.id)) }))
            else {
                val name = b.optString("name").trim(); val next = b.optString("new_name").trim()
                fun named() = groups.keys().asSequence().filter { groups.getString(it) == name }.toList().ifEmpty { fail(404, "Grupul nu există.") }
                when (b.optString("operation")) {
                    "assign" -> { device(u, b.optString("device_id")); if (name.isEmpty() || name.length > 80) fail(400, "Numele grupului este nevalid."); groups.put(b.getString("device_id"), name) }
                    "remove" -> groups.remove(device(u, b.optString("device_id")).id)
                    "rename" -> { if (next.isEmpty() || next.length > 80) fail(400, "Numele grupului este nevalid."); named().forEach { groups.put(it, next) } }
                    "delete" -> named().forEach { groups.remove(it) }
                    else -> fail(400, "Operație necunoscută.")
                }
                msg("Grupurile au fost salvate.")
            }
            "directory" -> JSONObject().put("devices", array(visible(u).map { JSONObject().put("id", it.id).put("customer", it.optString("customer")).put("installer", it.optString("installer")) }))
            "detail" -> {
                val d = device(u, r["device"])
                val docs = world.getJSONObject("documents")
                JSONObject().put("device", JSONObject(d, arrayOf("id", "serial", "name", "model"))).put("warranty", warranty(d))
                    .put("documents", array(listOf("warranty", "datasheet", "ce").map { k -> docs.getJSONObject(k).let { JSONObject().put("kind", k).put("id", it.getInt("id")).put("title", it.getString("title")) } }))
                    .put("commissioned", d.optLong("commissionedAt") > 0).put("commissionedAt", d.optLong("commissionedAt")).put("orderId", orderOf(d)?.getInt("id") ?: 0)
            }
            "history" -> {
                val d = device(u, r["device"]); val h = hash(d.id); val hour = now() / H * H
                val texts = world.getJSONArray("eventTexts"); val alarmTexts = world.getJSONArray("alarmTexts")
                val events = (d.optJSONArray("log").objects() + List(24) { k ->
                    JSONObject().put("ts", hour - (k + 1) * 5 * H - h % 50 * 60_000L).put("text", texts.getString((h + k) % texts.length()))
                }).sortedByDescending { it.getLong("ts") }
                val before = r["before"].toLongOrNull() ?: Long.MAX_VALUE
                val older = events.filter { it.getLong("ts") < before }
                val alarms = listOfNotNull(fault(d)?.let { JSONObject().put("ts", seen(d, now())).put("code", it.optString("code")).put("text", it.optString("text")) }) +
                    List(12) { k -> alarmTexts.getJSONArray((h + k) % alarmTexts.length()).let { JSONObject().put("ts", hour - (k + 1) * 11 * H).put("code", it.getString(0)).put("text", it.getString(1)) } }
                val page = r["page"].toIntOrNull()?.coerceAtLeast(1) ?: 1
                JSONObject().put("events", array(older.take(10))).put("nextCursor", if (older.size > 10) older[9].getLong("ts") else NULL)
                    .put("alarms", array(alarms.drop((page - 1) * 5).take(5))).put("alarmPage", page)
            }
            "claim" -> {
                val serial = Regex("ZYRA-[A-Z0-9]{5}-[A-Z0-9]{5}").matchEntire(b.optString("serial").trim().uppercase())?.value ?: fail(400, "Seria nu are formatul ZYRA-XXXXX-XXXXX.")
                val d = devices().firstOrNull { it.getString("serial") == serial } ?: fail(404, "Seria $serial nu există în registrul fabricii.")
                // An installer claims the installer's place, anyone else the owner's.
                val installer = u.getString("role") == "installer"
                if (d.optString(if (installer) "installerAccount" else "owner").isNotEmpty()) fail(409, "Bateria $serial este deja asociată unui cont.")
                if (installer) d.put("installerAccount", email).put("installer", u.getString("company")) else d.put("owner", email).put("customer", u.getString("name"))
                log(d, "Bateria a fost revendicată de ${u.getString("name")}.")
                msg("Bateria $serial a fost adăugată în contul tău.")
            }
            "commission" -> {
                if (u.getString("role") !in setOf("factory", "installer")) fail(403, "Doar instalatorii pot pune în funcțiune.")
                val d = device(u, b.optString("device_id"))
                if (b.opt("confirmed") != true) fail(400, "Punerea în funcțiune trebuie confirmată.")
                if (d.optLong("commissionedAt") > 0) fail(409, "Bateria este deja pusă în funcțiune.")
                d.put("commissionedAt", now())
                log(d, "Punere în funcțiune de ${u.getString("name")}.")
                msg("Punerea în funcțiune a fost înregistrată. Garanția este activă.")
            }
            else -> fail(404, "Acțiune necunoscută.")
        }
    }

    // ---- factory/mobile-work.php ----

    /** action -> (statuses it may start from, status it leads to) */
    private val moves = mapOf(
        "start-order" to (setOf("new") to "manufacturing"),
        "delay-order" to (setOf("manufacturing", "testing_certification") to "delayed"),
        "resume-order" to (setOf("delayed") to "manufacturing"),
        "finish-order" to (setOf("manufacturing", "testing_certification") to "completed"),
        "cancel-order" to (setOf("pending_payment", "new", "manufacturing", "delayed", "testing_certification") to "cancelled"))
    private fun order(id: Int) = orders().firstOrNull { it.getInt("id") == id } ?: fail(404, "Comanda nu există.")
    private fun orderSees(u: JSONObject, o: JSONObject) = u.getString("role") == "factory" ||
        o.optJSONArray("items").objects().any { i -> visible(u).any { it.getString("serial") == i.optString("serial") } }
    private fun handoverOrder(o: JSONObject) = JSONObject(o, arrayOf("order_no", "buyer_name", "shipping_address", "status", "items"))
    private fun revision(o: JSONObject) = "rev-" + Integer.toHexString(handoverOrder(o).toString().hashCode())

    private fun factoryWork(r: Request, u: JSONObject, action: String): JSONObject {
        val b = r.body
        fun target(): JSONObject {
            val id = (if (r.post) b.optInt("order_id") else r["order_id"].toIntOrNull()) ?: 0
            val device = if (r.post) b.optString("device_id") else r["device_id"]
            val o = if (id > 0) order(id) else if (device.isNotEmpty()) orderOf(device(u, device)) ?: fail(404, "Nu există o comandă pentru această baterie.") else fail(400, "Lipsește comanda.")
            return if (orderSees(u, o)) o else fail(403, "Nu ai acces la această comandă.")
        }
        moves[action]?.let { (from, to) ->
            needPost(r)
            val o = order(b.optInt("order_id"))
            if (o.getString("status") !in from) fail(409, "Acțiunea nu este permisă pentru starea curentă a comenzii.")
            o.put("status", to)
            return msg("Comanda ${o.getString("order_no")} are acum starea „$to”.")
        }
        return when (action) {
            "orders" -> {
                val before = r["before"].toIntOrNull() ?: Int.MAX_VALUE
                val older = orders().filter { it.getInt("id") < before }.sortedByDescending { it.getInt("id") }
                JSONObject().put("orders", array(older.take(8).map { JSONObject(it, arrayOf("id", "order_no", "buyer_name", "status")) }))
                    .put("nextCursor", if (older.size > 8) older[7].getInt("id") else NULL)
            }
            "order" -> order(r["order_id"].toIntOrNull() ?: 0).let { o ->
                JSONObject().put("order", JSONObject(o, arrayOf("id", "order_no", "buyer_name", "status", "shipping_address", "items")).put("label_id", o.getInt("id"))
                    .put("actions", array(moves.filterValues { o.getString("status") in it.first }.keys.toList())))
            }
            "handover" -> target().let { o -> JSONObject().put("order", handoverOrder(o)).put("revision", revision(o)).put("receiptId", o.optInt("receiptId")) }
            "sign" -> {
                needPost(r)
                val o = target()
                if (o.getString("status") != "completed") fail(409, "Comanda nu este finalizată.")
                if (o.optInt("receiptId") > 0) fail(409, "Predarea este deja semnată.")
                if (b.optString("revision") != revision(o)) fail(409, "Datele comenzii s-au schimbat. Reîncarcă predarea și semnează din nou.")
                if (b.opt("confirmed") != true) fail(400, "Predarea trebuie confirmată.")
                for (k in listOf("delivered_by_name", "received_by_name", "delivery_address")) if (b.optString(k).isBlank()) fail(400, "Completează toate câmpurile obligatorii.")
                for (k in listOf("delivered_by_signature", "received_by_signature")) {
                    val v = b.optString(k)
                    val png = v.startsWith("data:image/png;base64,") && runCatching { Base64.getDecoder().decode(v.substringAfter(',')).isNotEmpty() }.getOrDefault(false)
                    if (!png) fail(400, "Semnătură lipsă sau nevalidă.")
                }
                val receipts = world.getJSONArray("receipts")
                val id = 7001 + receipts.length()
                receipts.put(JSONObject(b.toString()).put("id", id).put("order_id", o.getInt("id")).put("ts", now()).put("by", u.getString("name")))
                o.put("receiptId", id)
                msg("Procesul-verbal nr. $id a fost salvat.").put("receiptId", id)
            }
            else -> fail(404, "Acțiune necunoscută.")
        }
    }

    // ---- documents ----

    private fun page(title: String, body: String) =
        "<!DOCTYPE html><html lang=\"ro\"><head><meta charset=\"utf-8\"><title>${esc(title)}</title><style>td,th{border:1px solid #999;padding:4px}</style></head><body><h1>${esc(title)}</h1>$body</body></html>"
    private fun table(rows: List<Pair<String, Any?>>) = "<table>" + rows.joinToString("") { "<tr><th>${esc(it.first)}</th><td>${esc(it.second)}</td></tr>" } + "</table>"

    private fun document(r: Request, u: JSONObject): String {
        val kind = r["kind"]; val id = r["id"].toIntOrNull() ?: fail(400, "Document nevalid.")
        return when (kind) {
            "warranty", "datasheet", "ce" -> {
                val d = device(u, r["device"]); val doc = world.getJSONObject("documents").getJSONObject(kind)
                if (doc.getInt("id") != id) fail(404, "Document inexistent.")
                val w = warranty(d)
                page(doc.getString("title"), table(listOf("Produs" to d.getString("model"), "Serie" to d.getString("serial"), "Denumire" to d.getString("name")) +
                    (if (kind == "warranty") listOf("Stare" to if (w.getString("status") == "active") "Activă" else "În așteptare (bateria nu este pusă în funcțiune)", "Început" to w.getString("startDate"), "Sfârșit" to w.getString("endDate"))
                    else if (kind == "datasheet") listOf("Module" to d.optInt("modules", 4), "Celule / modul" to d.optInt("cellsPerModule", 16), "Firmware" to d.getString("firmware"))
                    else emptyList())) + "<p>${esc(doc.getString("text"))}</p>")
            }
            "receipt" -> {
                val s = world.getJSONArray("receipts").objects().firstOrNull { it.getInt("id") == id } ?: fail(404, "Document inexistent.")
                val o = order(s.getInt("order_id"))
                if (!orderSees(u, o)) fail(403, "Nu ai acces la acest document.")
                page("Proces-verbal de predare nr. $id", table(listOf("Comanda" to o.getString("order_no"), "Predă" to s.optString("delivered_by_name"),
                    "Primește" to s.optString("received_by_name"), "Calitate" to s.optString("received_by_capacity"), "Adresa" to s.optString("delivery_address"),
                    "Observații" to s.optString("delivery_notes"), "Data" to day(s.getLong("ts")))) + items(o) +
                    listOf("delivered_by_signature", "received_by_signature").joinToString("") { "<img alt=\"semnătură\" width=\"300\" src=\"${esc(s.optString(it))}\">" })
            }
            "label" -> order(id).let { o -> page("Etichetă ${o.getString("order_no")}", table(listOf("Client" to o.getString("buyer_name"), "Adresa" to o.optString("shipping_address"))) + items(o)) }
            else -> fail(404, "Document inexistent.")
        }
    }
    private fun items(o: JSONObject) = "<table><tr><th>Produs</th><th>Serie</th><th>Cantitate</th></tr>" +
        o.optJSONArray("items").objects().joinToString("") { "<tr><td>${esc(it.optString("name"))}</td><td>${esc(it.optString("serial"))}</td><td>${it.optInt("quantity")}</td></tr>" } + "</table>"

    // ---- update site ----

    private fun updates(path: String): Reply {
        val app = world.optJSONObject("app")
        val url = app?.let { "https://updates.example/downloads/android/ZYRA-BMS-V${it.getString("version")}.apk" }
        return when {
            path == "/downloads/android/latest.json" -> Reply(200, JSON, JSONObject().put("release", if (app == null) NULL else JSONObject()
                .put("code", app.getLong("code")).put("version", app.getString("version")).put("url", url).put("size", apk.size)
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
                .put("minSdk", app.getInt("minSdk")).put("packageName", app.getString("packageName")).put("notes", app.getString("notes"))).toString().toByteArray())
            url != null && path == url.substringAfter("updates.example") -> Reply(200, "application/vnd.android.package-archive", apk)
            else -> fail(404, "Fișier inexistent.")
        }
    }
}
