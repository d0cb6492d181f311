/*
 * Holds the Compose-observable state for sign-in, the fleet dashboard, one selected battery's
 * details, state-of-charge history, OTA assignment and factory commands. Every network result
 * arrives through a callback that is re-posted to the main looper and checked against a generation
 * counter, and often the current token, so that replies from cancelled or superseded reads are
 * dropped. Polling runs as Handler runnables that only reschedule while `foreground` is true.
 * `refresh` is the central read: it loads either the dashboard or the selected device and feeds
 * batteries into `observeFleet`. A 401 from most reads goes to `failure`, which wipes the session
 * and all derived state.
 */
package ro.zenleza.bms

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import org.json.JSONObject
import java.util.UUID

class MobileState(application: Application) : AndroidViewModel(application) {
    val appUpdates = AppUpdateState(application)
    /**
     * Four separate clients let each read family be cancelled alone: `cancelRead` stops `api`,
     * `cancelDaily` stops `dailyApi`, `cancelSoc` stops `historyApi`, and the foreground and
     * logout paths stop `otaApi`.
     */
    private val api = ApiClient()
    private val otaApi = ApiClient()
    private val dailyApi = ApiClient()
    private val historyApi = ApiClient()
    private val session = SessionStore(application)
    /**
     * The token is passed as a supplier, so `WorkState` reads the current session token on each
     * use rather than the one present at construction.
     */
    val work = WorkState({ session.token() }, ::refresh)
    private val main = Handler(Looper.getMainLooper())

    var socDevice by mutableStateOf<Battery?>(null)
        private set
    var socMinutes by mutableIntStateOf(60)
        private set
    var socHistory by mutableStateOf<SocHistoryPage?>(null)
        private set
    var socLoading by mutableStateOf(false)
        private set
    var socError by mutableStateOf<String?>(null)
        private set
    /**
     * Starts as signed in whenever a non-blank token is already stored, so a saved session skips
     * the login form.
     */
    var authenticated by mutableStateOf(session.token().isNotBlank())
        private set
    var fleet by mutableStateOf<Dashboard?>(null)
        private set
    var selected by mutableStateOf<Battery?>(null)
        private set
    var showOtaDetails by mutableStateOf(false)
        private set
    var details by mutableStateOf<DeviceDetails?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * Source timestamp of the shown data: the device's `sourceTimeMs` or the dashboard's
     * `generatedAt`, and 0 when a selected battery has no cached details.
     */
    var updatedAt by mutableStateOf(0L)
        private set
    /**
     * Ticked every second by `freshnessClock` while in the foreground; OTA activity and
     * `detailsFresh` are judged against it.
     */
    var nowMillis by mutableStateOf(System.currentTimeMillis())
        private set
    var serviceMessage by mutableStateOf<String?>(null)
        private set
    var otaMessage by mutableStateOf<String?>(null)
        private set
    var otaError by mutableStateOf<String?>(null)
        private set
    var otaBusy by mutableStateOf(false)
        private set

    /**
     * Opening always starts from the 60-minute window, whatever range was chosen for the previous
     * battery.
     */
    fun openSoc(battery: Battery) {
        socDevice = battery
        loadSoc(60)
    }

    fun closeSoc() {
        cancelSoc()
        socDevice = null
        socHistory = null
        socError = null
    }

    private fun cancelSoc() {
        // Bumping the counter makes every page callback still in flight fail its `request` check
        // in `readSocPage`.
        historyGeneration++
        historyApi.cancelReads()
        socLoading = false
    }

    fun loadSoc(minutes: Int = socMinutes) {
        val target = socDevice ?: return
        // Ranges outside `SocHistoryPolicy.minutes` are ignored. When not in the foreground the
        // load is skipped, and `foreground(true)` retries it later if the history is still
        // incomplete.
        if (minutes !in SocHistoryPolicy.minutes || !authenticated || !foreground) return
        cancelSoc()
        socMinutes = minutes
        socHistory = null
        socError = null
        socLoading = true
        // Captured after `cancelSoc` has incremented the counter, so only this chain of pages
        // matches.
        val request = historyGeneration
        readSocPage(session.token(), target, minutes, request, null, null, 0)
    }

    // Reads the history page by page, merging each page into the points already shown.
    private fun readSocPage(
        token: String,
        target: Battery,
        minutes: Int,
        request: Int,
        end: Long?,
        cursor: Long?,
        pages: Int
    ) {
        historyApi.socHistory(token, target.id, minutes, end, cursor) { result ->
            main.post {
                // A page is dropped if a newer load started, the session changed through logout or
                // re-login, or the history panel now shows another battery.
                if (request != historyGeneration || token != session.token() || socDevice?.id != target.id) return@post
                result.onSuccess { page ->
                    if (!SocHistoryPolicy.validPage(page, end, cursor, minutes) || pages >= 128) {
                        socLoading = false
                        socError = "Istoric incomplet. Reîncearcă."
                        return@onSuccess
                    }
                    // Points accumulate across pages. The rest of the stored page, such as
                    // `complete`, comes from the latest page.
                    socHistory = page.copy(points = SocHistoryPolicy.merge(socHistory?.points.orEmpty(), page.points))
                    if (page.complete) {
                        socLoading = false
                    } else {
                        // Each page supplies the `endTs` and cursor for the next request. The
                        // chain continues from a posted callback, so it does not deepen the call
                        // stack.
                        readSocPage(token, target, minutes, request, page.endTs, page.nextCursor, pages + 1)
                    }
                }
                result.onFailure { throwable ->
                    socLoading = false
                    socError = "Istoricul nu a putut fi citit complet. Reîncearcă."
                    // A 403 drops any partially loaded history. A 401 ends the session through
                    // `failure`. Other errors keep the partial points.
                    if (throwable is ApiException && throwable.statusCode == 403) socHistory = null
                    if (throwable is ApiException && throwable.statusCode == 401) failure(throwable)
                }
            }
        }
    }
    private var foreground = false
    private var failures = 0
    /**
     * Incremented on login, select, back, logout and session expiry. Login, factory and
     * fault-clearing replies check it.
     */
    private var generation = 0
    /**
     * Guards `refresh` replies only; `cancelRead` bumps it.
     */
    private var readGeneration = 0
    private var historyGeneration = 0
    private var otaReadGeneration = 0
    private var dailyReading = false
    private var dailyGeneration = 0
    /**
     * Earliest wall-clock time for the next daily refresh; 0 lets the next dashboard load trigger
     * it at once.
     */
    private var nextDailyAt = 0L
    private var otaReading = false
    private val dismissedOta = mutableStateMapOf<String, Boolean>()
    /**
     * Recomputed on every read from the current fleet and `nowMillis`, so it changes as OTA
     * windows start or end.
     */
    val updatingBatteries: List<Battery> get() = fleet?.batteries.orEmpty().filter { it.ota.activeAt(nowMillis) }
    /**
     * Dismissal is keyed per OTA session. A new `sessionKey` for the same battery makes its popup
     * appear again.
     */
    val popupBatteries: List<Battery> get() = updatingBatteries.filter { dismissedOta[popupKey(it)] != true }
    /**
     * Only batteries currently in the popup are marked; batteries that start updating later still
     * appear.
     */
    fun dismissOtaPopup() { popupBatteries.forEach { dismissedOta[popupKey(it)] = true } }
    fun showOtaPopup() { dismissedOta.clear() }
    fun startOta(release: OtaRelease, risksAccepted: Boolean) {
        val target = selected ?: return
        // The release must match an entry in the battery's `available` list by both id and
        // version. The request is also refused unless risks are accepted and no OTA or factory
        // operation is running.
        if (otaBusy || factoryBusy || !target.ota.canStart || !risksAccepted ||
            target.ota.available.none { it.id == release.id && it.version == release.version }
        ) return
        val token = session.token()
        otaBusy = true
        otaMessage = "Se transmite atribuirea OTA…"
        api.startOta(token, target.id, release.id, risksAccepted) { result ->
            main.post {
                // Only a token change discards the reply. The message is applied only if the same
                // battery is still selected, but `otaBusy` is always released.
                if (token != session.token()) return@post
                otaBusy = false
                if (selected?.id == target.id) otaMessage = result.fold(
                    onSuccess = { it.optString("message") },
                    onFailure = { "${it.message ?: "Răspuns neconfirmat."} Nu repetăm automat atribuirea." }
                )
                // Both reads run after success and after failure, so the screen reflects what the
                // server actually recorded.
                refreshOta()
                refresh()
            }
        }
    }
    private fun popupKey(battery: Battery) = battery.id + battery.ota.sessionKey
    /**
     * Merges a freshly read battery list into `fleet` and re-derives the stats. Because it uses
     * `fleet?.copy`, it does nothing while `fleet` is null. The dashboard path therefore sets
     * `fleet` first, keeping the old batteries so they can serve as `previous`.
     */
    private fun observeFleet(batteries: List<Battery>) {
        val previous = fleet?.batteries.orEmpty().associateBy { it.id }
        // When the OTA read failed, keep the last known battery but mark its data as unconfirmed.
        val safeBatteries = batteries.map { battery ->
            if (battery.ota.readFailed && previous[battery.id] != null) {
                previous.getValue(battery.id).copy(
                    status = "Date neconfirmate", statusTone = "unknown",
                    ota = battery.ota.copy(canStart = false, available = emptyList())
                )
            } else {
                battery
            }
        }
        // Unknown counts as offline. For example, tones ok, fault, unknown and updating give total
        // 4, with 1 each for online, fault, offline and updating.
        fleet = fleet?.copy(
            batteries = safeBatteries,
            stats = FleetStats(
                total = safeBatteries.size,
                online = safeBatteries.count { it.statusTone == "ok" },
                fault = safeBatteries.count { it.statusTone == "fault" },
                offline = safeBatteries.count { it.statusTone == "offline" || it.statusTone == "unknown" },
                updating = safeBatteries.count { it.statusTone == "updating" }
            )
        )
        // The selection is replaced by the fresh copy. If the battery has left the fleet, its
        // details, cache entry and factory panels are cleared.
        selected?.let { current ->
            val currentSafe = safeBatteries.firstOrNull { it.id == current.id }
            if (currentSafe != null) selected = currentSafe else {
                selected = null; details = null; detailCache.remove(current.id)
                remoteState = null
                settingsDocument = null
            }
        }
        socDevice?.let { current -> if (safeBatteries.none { it.id == current.id }) closeSoc() }
        work.battery?.let { current -> if (safeBatteries.none { it.id == current.id }) work.close() }
        // Receives the corrected list, so batteries with unconfirmed data also reach notifications
        // with `canStart` false.
        OtaNotifications.observe(getApplication(), session.token(), safeBatteries)
    }

    private fun refreshOta() {
        // Only one OTA read runs at a time. Any pending poll is removed so that polling restarts
        // from this read.
        if (!foreground || !authenticated || otaReading) return
        main.removeCallbacks(otaPoll)
        val token = session.token()
        val request = ++otaReadGeneration
        otaReading = true
        otaApi.ota(token) { result ->
            main.post {
                if (request != otaReadGeneration || token != session.token()) return@post
                otaReading = false
                result.onSuccess { batteries -> observeFleet(batteries); otaError = null }
                if (result.isFailure) otaError = "Starea OTA nu a putut fi actualizată."
                // OTA is polled only while a battery is selected: 4 s after success and 10 s after
                // failure.
                if (foreground && authenticated && selected != null) main.postDelayed(otaPoll, if (result.isSuccess) 4_000 else 10_000)
            }
        }
    }

    private fun refreshDaily() {
        // Runs only on the dashboard, with no selection. It is rate-limited by `nextDailyAt`,
        // which is set 10 s after success or 30 s after failure.
        if (!foreground || !authenticated || selected != null || dailyReading || System.currentTimeMillis() < nextDailyAt) return
        val token = session.token()
        val request = ++dailyGeneration
        dailyReading = true
        dailyApi.refreshDaily(token) { result ->
            main.post {
                if (request != dailyGeneration || token != session.token()) return@post
                dailyReading = false
                nextDailyAt = System.currentTimeMillis() + if (result.isSuccess) 10_000 else 30_000
                // Only a 401 is surfaced; other daily failures just wait for the longer delay.
                result.onFailure { if (it is ApiException && it.statusCode == 401) failure(it) }
            }
        }
    }

    private fun cancelDaily() {
        dailyGeneration++
        dailyApi.cancelReads()
        dailyReading = false
        // Resetting to 0 lets the next successful dashboard load trigger a daily refresh
        // immediately.
        nextDailyAt = 0L
    }

    private val otaPoll = Runnable { refreshOta() }
    /**
     * Insertion-ordered, so `refresh` can treat it as a least-recently-loaded cache of up to 8
     * batteries.
     */
    private val detailCache = linkedMapOf<String, DeviceDetails>()
    var factoryBusy by mutableStateOf(false)
        private set
    var factoryMessage by mutableStateOf<String?>(null)
        private set
    var remoteState by mutableStateOf<JSONObject?>(null)
        private set
    var catalog by mutableStateOf<JSONObject?>(null)
        private set
    var settingsDocument by mutableStateOf<JSONObject?>(null)
        private set
    val settingsDrafts = mutableStateMapOf<String, String>()
    /**
     * Details count as fresh only when the pack reports online and its source time is fresh
     * relative to `nowMillis`; `clearFaults` requires this.
     */
    val detailsFresh: Boolean get() { val current = details ?: return false; return current.pack.online && LivePolicy.fresh(current.sourceTimeMs, nowMillis) }

    fun factoryRequest(action: String, body: JSONObject? = null) {
        val target = selected
        // Allowed only for the factory role. With no selection, the OTA check yields null rather
        // than true and does not block the request.
        if (factoryBusy || otaBusy || target?.ota?.activeAt(nowMillis) == true || fleet?.user?.role != "factory") return
        factoryBusy = true; factoryMessage = if (action == "remote") "Trimitem cererea o singură dată și verificăm confirmarea Masterului…" else null
        val request = generation
        // A new id is written into the caller's body on every call. A call without a body sends no
        // id.
        body?.put("requestId", UUID.randomUUID().toString())
        // `factoryBusy` is released before the generation check, so a stale reply still unlocks
        // the buttons.
        api.factory(session.token(), action, body) { result -> main.post { factoryBusy = false; if (request != generation) return@post; result.onSuccess {
            // Branch order matters. For settings, the body's mode separates read from write. The
            // `getRemoteControlState` method is checked before the generic `remote` action, so a
            // state read gets its own message.
            if (action == "settings" && body?.optString("mode") == "read") { settingsDocument = it; settingsDrafts.clear(); factoryMessage = "Setări citite. Modificările se trimit doar la salvare." }
            else if (action == "settings") { factoryMessage = if (it.optBoolean("confirmed")) "Serverul a confirmat aplicarea. Recitește setările pentru verificare." else "Cerere trimisă, confirmarea întârzie. Recitește setările; nu retrimite automat." }
            else if (action == "catalog") catalog = it
            else if (body?.optString("method") == "getRemoteControlState") { remoteState = it.optJSONObject("response"); factoryMessage = "Stare citită din master." }
            else if (action == "remote") { remoteState = it.optJSONObject("response"); factoryMessage = it.optString("message") }
            else if (action == "rollout") {
                factoryMessage = "Distribuție #${it.optInt("rolloutId")}: ${it.optInt("queued")} în așteptare, ${it.optInt("failed")} eșuate. Distribuit nu înseamnă instalat."
            }
            else { remoteState = null; factoryMessage = "Cerere procesată. Citește starea pentru confirmarea efectului în master." } }
        result.onFailure { factoryMessage = "${it.message ?: "Conexiune indisponibilă"} Nu repetăm automat comanda; verifică starea." }
        // Runs after either outcome, but only when the generation still matches.
        refresh() } }
    }
    fun clearFaults() {
        val current = selected ?: return
        // Requires an idle state, no active OTA, a role permitted by `LivePolicy.canClear` and
        // fresh details.
        if (!factoryBusy && !otaBusy && !current.ota.activeAt(nowMillis) && LivePolicy.canClear(fleet?.user?.role.orEmpty()) && detailsFresh) {
            factoryBusy = true; serviceMessage = "Se așteaptă confirmarea masterului…"; val request = generation
            api.clearFaults(session.token(), current.id) { result -> main.post { factoryBusy = false
                // The reply is also ignored if another battery is now selected, though the busy
                // flag was already cleared.
                if (request != generation || selected?.id != current.id) return@post
                serviceMessage = result.fold(onSuccess = { it.message() }, onFailure = {
                "${it.message ?: "Confirmare indisponibilă."} Nu s-a repetat comanda; nu s-a trimis reboot sau unlock."
                }); refresh() } }
        }
    }
    private val poll = Runnable { if (foreground) refresh() }
    /**
     * Reschedules itself every second only while in the foreground; `foreground(false)` removes
     * it.
     */
    private val freshnessClock = object : Runnable { override fun run() { nowMillis = System.currentTimeMillis(); if (foreground) main.postDelayed(this, 1_000) } }
    /**
     * The delay depends on whether a device is open and on the consecutive failure count.
     */
    private fun scheduleRefresh() { main.removeCallbacks(poll); if (foreground && authenticated) main.postDelayed(poll, LivePolicy.interval(selected != null, failures)) }

    /**
     * Clearing `busy` matters because `refresh` returns early while it is set, so without it a new
     * read could not start.
     */
    private fun cancelRead() { readGeneration++; api.cancelReads(); busy = false; main.removeCallbacks(poll) }
    fun foreground(active: Boolean) {
        // All three runnables are removed first, so repeated calls never stack duplicate timers.
        appUpdates.foreground(active); foreground = active; main.removeCallbacks(poll); main.removeCallbacks(freshnessClock)
        main.removeCallbacks(otaPoll)
        if (active) { freshnessClock.run(); refresh(); if (authenticated) OtaNotifications.schedule(getApplication()); if (selected != null) refreshOta()
            // On resume, the clock ticks at once, data reloads, OTA polling restarts if a device
            // is open, and an unfinished SoC history reloads.
            if (socDevice != null && socHistory?.complete != true) loadSoc() }
        else { cancelRead(); cancelDaily(); cancelSoc(); otaReadGeneration++; otaApi.cancelReads(); otaReading = false }
    }

    fun login(email: String, password: String) {
        if (busy) return
        // The email is trimmed before sending, but the password is only checked for emptiness and
        // sent as typed.
        if (email.isBlank() || password.isEmpty()) {
            error = "Completează emailul și parola."
            return
        }
        busy = true
        error = null
        val request = ++generation
        api.login(email.trim(), password) { result ->
            main.post {
                if (request != generation) return@post
                busy = false
                result.onSuccess { signedIn ->
                    runCatching { session.save(signedIn.token) }
                        .onSuccess { authenticated = true; OtaNotifications.schedule(getApplication()); refresh() }
                        .onFailure { error = "Sesiunea nu a putut fi salvată pe telefon." }
                }
                // `authenticated` is still false here, so a 401 from login only shows a message
                // and does not run the reset path.
                result.onFailure(::failure)
            }
        }
    }

    fun select(battery: Battery, ota: Boolean = false) {
        // Closes panels and cancels pending reads before switching, so no reply meant for the
        // previous view can land.
        work.close()
        cancelDaily()
        showOtaDetails = ota
        settingsDrafts.clear()
        settingsDocument = null
        remoteState = null
        factoryMessage = null
        cancelRead()
        generation++
        selected = battery
        // Cached details are shown immediately while the fresh read runs; `updatedAt` is 0 when
        // nothing is cached.
        details = detailCache[battery.id]
        updatedAt = details?.sourceTimeMs ?: 0L
        error = null
        serviceMessage = null
        otaMessage = null
        failures = 0
        refresh()
        refreshOta()
    }
    /**
     * Leaves `detailCache` intact so reopening a battery shows its last details, then reloads the
     * dashboard.
     */
    fun back() { cancelRead(); generation++; main.removeCallbacks(otaPoll); selected = null; details = null; error = null; serviceMessage = null; otaMessage = null; failures = 0; refresh() }

    fun logout() {
        work.clear()
        closeSoc()
        settingsDrafts.clear(); settingsDocument = null; remoteState = null; catalog = null; factoryMessage = null
        // The token is captured before `session.clear` so the server logout can still send it; the
        // result is ignored.
        val token = session.token()
        cancelRead(); cancelDaily(); generation++
        session.clear(); detailCache.clear(); serviceMessage = null
        authenticated = false; fleet = null; selected = null; details = null; error = null; otaBusy = false
        factoryBusy = false; otaReadGeneration++; otaApi.cancelReads(); otaReading = false
        main.removeCallbacks(otaPoll); dismissedOta.clear(); otaMessage = null
        OtaNotifications.clear(getApplication())
        api.logout(token) { }
    }

    fun refresh() {
        // The `busy` flag allows only one dashboard or device read at a time.
        if (!authenticated || busy || !foreground) return
        main.removeCallbacks(poll)
        busy = true
        nowMillis = System.currentTimeMillis()
        val request = ++readGeneration
        val current = selected
        if (current == null) api.dashboard(session.token()) { result ->
            main.post {
                if (readGeneration != request) return@post
                busy = false
                nowMillis = System.currentTimeMillis()
                // `fleet` first takes the new list but the old batteries, so `observeFleet` can
                // compare against previous entries and keep the new user and metadata.
                result.onSuccess { list -> fleet = list.copy(batteries = fleet?.batteries.orEmpty()); observeFleet(list.batteries); updatedAt = list.generatedAt; error = null; failures = 0; refreshDaily() }
                result.onFailure { failures++; failure(it) }
                scheduleRefresh()
            }
        } else api.device(session.token(), current.id) { result ->
            main.post {
                if (readGeneration != request) return@post
                busy = false
                // A device response is also dropped if the battery is no longer selected (another
                // one was selected, or it left the fleet); polling goes on.
                if (selected?.id != current.id) { scheduleRefresh(); return@post }
                nowMillis = System.currentTimeMillis()
                // Most recently loaded details go last; the oldest entries are evicted beyond 8.
                result.onSuccess { loaded -> details = loaded; updatedAt = loaded.sourceTimeMs; error = null; failures = 0; detailCache.remove(current.id); detailCache[current.id] = loaded
                    while (detailCache.size > 8) detailCache.remove(detailCache.keys.first()) }
                result.onFailure { failures++
                    if (it is ApiException && it.statusCode == 403) { details = null; detailCache.remove(current.id) }
                    failure(it) }
                scheduleRefresh()
            }
        }
    }

    /**
     * Only a 401 while signed in clears the session and every derived value, like logout but
     * without a server call. Other errors only set a message: the `ApiException` message, or a
     * generic connection message.
     */
    private fun failure(throwable: Throwable) {
        if (throwable is ApiException && throwable.statusCode == 401 && authenticated) {
            work.clear()
            closeSoc()
            generation++
            cancelRead()
            cancelDaily()
            session.clear()
            authenticated = false
            selected = null
            fleet = null
            details = null
            detailCache.clear()
            serviceMessage = null
            remoteState = null
            settingsDocument = null
            settingsDrafts.clear()
            catalog = null
            otaReadGeneration++
            otaApi.cancelReads()
            otaReading = false
            main.removeCallbacks(otaPoll)
            dismissedOta.clear()
            otaMessage = null
            otaBusy = false
            OtaNotifications.clear(getApplication())
            error = "Sesiunea a expirat. Autentifică-te din nou."
        } else error = if (throwable is ApiException) throwable.message
            else "Conexiune indisponibilă. Datele afișate nu au fost actualizate."
    }

    /**
     * Passing null removes every pending runnable and message on the main handler before the
     * clients close.
     */
    override fun onCleared() { work.dispose(); main.removeCallbacksAndMessages(null); api.close(); otaApi.close(); dailyApi.close(); historyApi.close(); appUpdates.close() }
}
