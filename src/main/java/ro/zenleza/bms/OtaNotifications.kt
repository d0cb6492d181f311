/*
 * Keeps the notifications for battery firmware offers, OTA progress and online/offline changes in
 * step with the battery list passed to observe, which is meant to be called again and again with
 * fresh data. schedule registers the two channels and a unique 15-minute periodic job that needs
 * network. All state lives in the "ota_notifications" preferences, keyed by a prefix plus the
 * battery id. Each notification id is the hashCode of that same prefixed string, so cancelling or
 * deduplicating needs only the battery id. clear and observe are synchronized on this object, so
 * they never interleave over that shared state.
 */
package ro.zenleza.bms

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

object OtaNotifications {
    private const val CHANNEL = "battery_firmware"
    private const val CONNECTION_CHANNEL = "battery_connection"
    private const val WORK = "zyra-ota-notifications"

    private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java)

    /**
     * True only when the app's notifications are enabled and, from Android 13 on, the
     * POST_NOTIFICATIONS runtime permission is granted; earlier versions need no runtime grant.
     */
    fun permitted(context: Context) = manager(context).areNotificationsEnabled() &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    fun schedule(context: Context) {
        manager(context).createNotificationChannel(NotificationChannel(CHANNEL, "Actualizări baterii", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Versiuni disponibile și progres OTA confirmat de baterie"
        })
        manager(context).createNotificationChannel(NotificationChannel(CONNECTION_CHANNEL, "Conectivitate baterii", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Schimbări confirmate online / offline; nu indisponibilitatea telefonului"
        })
        val request = PeriodicWorkRequestBuilder<OtaNotificationWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already enqueued job with this name untouched, so calling schedule again
        // does not restart its period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /**
     * The order matters: cancelBatteryNotifications reads the stored device set, which the final
     * preferences clear erases.
     */
    @Synchronized fun clear(context: Context) {
        FaultNotifications.clear(context)
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
        cancelBatteryNotifications(context)
        context.getSharedPreferences("ota_notifications", Context.MODE_PRIVATE).edit().clear().apply()
    }

    @Synchronized fun observe(context: Context, token: String, devices: List<Battery>) {
        // Calls whose token is blank or differs from the current session token are ignored, so
        // results from a stale session cannot post anything.
        if (token.isBlank() || token != SessionStore(context).token()) return
        FaultNotifications.observe(context, token, devices)
        val prefs = context.getSharedPreferences("ota_notifications", Context.MODE_PRIVATE)
        // Stored state is tied to a hash of the session token so a new account starts clean
        val account = MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).take(12)
            .joinToString("") { "%02x".format(it) }
        // The id is the first 12 digest bytes as 24 hex characters. On a mismatch, the previous
        // account's notifications are cancelled while its device list is still stored, and only
        // then is everything wiped.
        if (prefs.getString("account", "") != account) {
            cancelBatteryNotifications(context)
            prefs.edit().clear().putString("account", account).apply()
        }
        // One-time migration to policy 2 cancels every posted offer and drops its stored key, so
        // offers are judged again; the removals and the policy value commit in the same edit.
        if (prefs.getInt("policy", 0) < 2) {
            prefs.edit().putInt("policy", 2).apply {
                prefs.all.keys.filter { it.startsWith("offer:") }.forEach { manager(context).cancel(it.hashCode()); remove(it) }
            }.apply()
        }
        // Batteries present last time but missing now get their three notifications cancelled and
        // their stored keys removed.
        val previousDevices = prefs.getStringSet("devices", emptySet()).orEmpty()
        val currentDevices = devices.map { it.id }.toSet()
        (previousDevices - currentDevices).forEach { id ->
            prefs.edit().apply {
                listOf("offer:", "progress:", "connection:").forEach { manager(context).cancel("$it$id".hashCode()) }
                listOf("offer:", "active:", "online:", "ota-grace:").forEach { remove("$it$id") }
                apply()
            }
        }
        val now = System.currentTimeMillis()
        devices.forEach { battery ->
            val offerId = "offer:${battery.id}".hashCode()
            // A failed OTA read hides only the offer; connection and progress state are left as
            // they were for this round.
            if (battery.ota.readFailed) {
                manager(context).cancel(offerId)
            } else {
                // Each observation during an active OTA pushes the deadline two minutes ahead. For
                // example, if the OTA was last seen active at t, an offline report at t+60 s is
                // ignored and one at t+120 s is accepted.
                if (battery.ota.activeAt(now)) prefs.edit().putLong("ota-grace:${battery.id}", now + 120_000).apply()
                val online = OtaPolicy.onlineState(battery, now)
                // Offline is only accepted once the grace period after an OTA has passed
                if (online != null && (online || now >= prefs.getLong("ota-grace:${battery.id}", 0))) {
                    // previous stays null until a state has been stored, so the first known state
                    // of a battery is only recorded, not announced.
                    val previous = prefs.takeIf { it.contains("online:${battery.id}") }?.getBoolean("online:${battery.id}", false)
                    OtaPolicy.connectionChange(previous, online)?.let { becameOnline ->
                        post(context, battery, "connection:${battery.id}".hashCode(), if (becameOnline) "Bateria este online" else "Bateria este offline", if (becameOnline) "Comunicarea cu serverul a fost restabilită." else "Masterul nu mai trimite date recente.", channel = CONNECTION_CHANNEL, otaLink = false)
                    }
                    prefs.edit().putBoolean("online:${battery.id}", online).apply()
                }
                val key = OtaPolicy.notificationKey(battery, now)
                if (key == null) {
                    manager(context).cancel(offerId)
                    // The stored key is kept while releases still exist, so a battery that goes
                    // offline and back online with the same release is not notified again.
                    if (battery.ota.available.isEmpty()) prefs.edit().remove("offer:${battery.id}").apply()
                } else if (prefs.getString("offer:${battery.id}", "") != key && permitted(context)) {
                    post(context, battery, offerId, "Firmware ${battery.ota.available.first().version} disponibil", "Deschide bateria pentru detalii și confirmare.")
                    prefs.edit().putString("offer:${battery.id}", key).apply()
                }
                val progressId = "progress:${battery.id}".hashCode()
                val active = battery.ota.activeAt(now)
                // The ongoing progress notification alerts only once and is not auto-cancelled;
                // with no progress value its bar is indeterminate.
                if (active && permitted(context)) {
                    post(context, battery, progressId, battery.ota.statusLabel, battery.ota.stage, battery.ota.progress, active = true)
                    prefs.edit().putBoolean("active:${battery.id}", true).apply()
                } else if (prefs.getBoolean("active:${battery.id}", false)) {
                    if (permitted(context)) post(context, battery, progressId, if (battery.ota.state == "UPDATED") "Actualizare confirmată" else "Verifică actualizarea", battery.ota.stage)
                    prefs.edit().putBoolean("active:${battery.id}", false).apply()
                }
            }
        }
        // Saved last, so the next call can diff against this list and cancelBatteryNotifications
        // knows which ids to cancel.
        prefs.edit().putStringSet("devices", currentDevices).apply()
    }

    private fun cancelBatteryNotifications(context: Context) {
        context.getSharedPreferences("ota_notifications", Context.MODE_PRIVATE).getStringSet("devices", emptySet()).orEmpty().forEach { id ->
            listOf("offer:", "progress:", "connection:").forEach { manager(context).cancel("$it$id".hashCode()) }
        }
    }

    private fun post(context: Context, battery: Battery, id: Int, title: String, body: String, progress: Int? = null, active: Boolean = false, channel: String = CHANNEL, otaLink: Boolean = true) {
        if (!permitted(context)) return
        // otaLink chooses the extra key: ota_device for firmware notifications, battery_device for
        // connection ones.
        val intent = Intent(context, ComposeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(if (otaLink) "ota_device" else "battery_device", battery.id)
        // Using the notification id as request code gives each notification its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extras.
        val pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_ota_notification)
            .setContentTitle(title)
            .setContentText("${battery.name.ifBlank { battery.serial }} · $body")
            .setStyle(Notification.BigTextStyle().bigText("${battery.serial}\n$body"))
            .setContentIntent(pending)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(active)
            .setAutoCancel(!active)
            .setOngoing(false)
        if (active) notification.setProgress(100, progress ?: 0, progress == null)
        try {
            manager(context).notify(id, notification.build())
        } catch (e: SecurityException) {
            // Permission may be revoked between the check and the post
        }
    }
}
