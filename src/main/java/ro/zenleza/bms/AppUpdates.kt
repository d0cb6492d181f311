/*
 * Checks a JSON release manifest for a newer build of the app, records what it saw, and drives the
 * update notification and the APK download. schedule enqueues a periodic AppUpdateWorker, and
 * fetch reads the manifest through get. observe writes the result into the shared app_updates
 * preferences and posts or cancels the one update notification. due and later gate that
 * notification through the snoozedCode and dueAt keys. download streams the APK into the cache
 * while hashing it and keeps the file only when its size and SHA-256 match the release; both
 * network paths go through get, which accepts nothing but an HTTP 200 reply.
 */
package ro.zenleza.bms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Fetches the update manifest, keeps the update state, schedules the background check and
 * downloads the APK for AppUpdateState and AppUpdateWorker.
 */
object AppUpdates {
    /**
     * The periodic check and the one-shot reminder use separate unique names, so replacing the
     * reminder never touches the periodic check.
     */
    private const val WORK = "zyra-app-update"
    private const val REMINDER = "zyra-app-update-reminder"
    private const val CHANNEL = "app_updates"
    /**
     * One id serves both as the notification id and as the PendingIntent request code, so each
     * post replaces the last one and a single cancel removes it.
     */
    private const val NOTIFICATION = 19_019
    /** The installed version code, as in the manifest. */
    const val INSTALLED = 19L

    /**
     * Holds checkedAt, code, version, snoozedCode and dueAt; observe, due and later all read or
     * write this same store.
     */
    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)

    fun schedule(context: Context) {
        // Runs about every 6 hours and only while a network is connected.
        val request = PeriodicWorkRequestBuilder<AppUpdateWorker>(6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves a scheduled check alone, so each start does not restart its period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /**
     * Null when the catalogue names no release; a network or format failure throws.
     */
    fun fetch(): AppRelease? {
        // The whole body is read as UTF-8 and parsed; use disconnects afterwards, and a non-200
        // status or malformed JSON throws before anything returns.
        val root = JSONObject(String(get(AppUpdatePolicy.MANIFEST).use { it.inputStream.readBytes() }, Charsets.UTF_8))
        // A missing release key is treated as a broken manifest, while a key holding JSON null or
        // a non-object yields null below.
        if (!root.has("release")) throw IOException("Manifest de actualizare nevalid.")
        val json = root.optJSONObject("release") ?: return null
        // Every field except notes is read with a get call and throws JSONException when missing
        // or mistyped; notes falls back to an empty string.
        return AppRelease(
            json.getLong("code"), json.getString("version"), json.getString("url"), json.getString("sha256"),
            json.getLong("size"), json.getInt("minSdk"), json.getString("packageName"), json.optString("notes"),
        )
    }

    fun observe(context: Context, release: AppRelease?) {
        // The check time is recorded on every call; a null release stores code 0 and an empty
        // version.
        preferences(context).edit().putLong("checkedAt", System.currentTimeMillis())
            .putLong("code", release?.code ?: 0L).putString("version", release?.version.orEmpty()).apply()
        val manager = context.getSystemService(NotificationManager::class.java)
        // Any failed gate cancels an earlier notification instead of leaving it stale: no release,
        // not eligible for INSTALLED on this SDK, not due, or notifications not permitted.
        if (release == null || !AppUpdatePolicy.eligible(release, INSTALLED, Build.VERSION.SDK_INT) ||
            !due(context, release) || !OtaNotifications.permitted(context)
        ) return manager.cancel(NOTIFICATION)
        // Creating an existing channel again only updates its name, so this can run on every
        // check.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Actualizări aplicație", NotificationManager.IMPORTANCE_DEFAULT))
        // SINGLE_TOP with CLEAR_TOP hands the tap to an existing ComposeActivity instead of
        // stacking a new one; the app_update extra marks launches from this notification.
        val intent = Intent(context, ComposeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("app_update", true)
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code.
        val pending = PendingIntent.getActivity(context, NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        try {
            // setOnlyAlertOnce keeps re-posts under the same id silent after the first alert, so
            // repeated checks do not alert again.
            manager.notify(NOTIFICATION, Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_ota_notification)
                .setContentTitle("Versiunea ${release.version} a aplicației este disponibilă")
                .setContentText("Atinge pentru noutăți și instalare.")
                .setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true).build())
        } catch (_: SecurityException) {
            // Permission may be revoked between the check and the post
        }
    }

    /**
     * Missing snooze keys read as 0 before AppUpdatePolicy.due compares them with the release and
     * the current time.
     */
    fun due(context: Context, release: AppRelease): Boolean = preferences(context).let {
        AppUpdatePolicy.due(release.code, it.getLong("snoozedCode", 0L), it.getLong("dueAt", 0L), System.currentTimeMillis())
    }

    /**
     * Snoozes this release until at; a one-time check then runs and posts the reminder.
     */
    fun later(context: Context, release: AppRelease, at: Long) {
        // The delay is clamped at zero, so a time already in the past runs the reminder check at
        // once.
        val request = OneTimeWorkRequestBuilder<AppUpdateWorker>()
            .setInitialDelay((at - System.currentTimeMillis()).coerceAtLeast(0L), TimeUnit.MILLISECONDS).build()
        // REPLACE drops any pending reminder, so only the latest snooze fires.
        WorkManager.getInstance(context).enqueueUniqueWork(REMINDER, ExistingWorkPolicy.REPLACE, request)
        // The code and due time stored here are what due reads on later checks.
        preferences(context).edit().putLong("snoozedCode", release.code).putLong("dueAt", at).apply()
        // The current notification goes away at once; the reminder run may post it again after at.
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION)
    }

    /**
     * Returns the APK only when its size and SHA-256 match the manifest; otherwise deletes it and
     * throws.
     */
    fun download(context: Context, release: AppRelease, progress: (Int) -> Unit): File {
        // Release checks run before any file work.
        AppUpdatePolicy.validate(release)
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // Earlier files in the updates folder are removed before the new download.
        dir.listFiles()?.forEach { it.delete() }
        // The version goes into the name; for example, version 1.4.0 gives a name ending
        // V1.4.0.apk.
        val file = File(dir, "ZYRA-BMS-V${release.version}.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        try {
            get(release.url).use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // Copies in 64 KiB chunks, hashing each chunk as it is written.
                    while (true) {
                        val read = input.inputStream.read(buffer)
                        if (read < 0) break
                        total += read
                        // The check comes before the write, so the file never grows past the
                        // manifest size.
                        if (total > release.size) throw IOException("APK-ul depășește dimensiunea din manifest.")
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        // Percent of the expected size; for example, 32 768 of 131 072 bytes gives
                        // 25.
                        progress((total * 100 / release.size).toInt())
                    }
                }
            }
            // Lowercase hex of the digest, compared case-insensitively with the manifest value.
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            // A short body fails here, since the loop only stops overruns.
            if (total != release.size || !hash.equals(release.sha256, ignoreCase = true)) {
                throw IOException("APK-ul descărcat nu corespunde manifestului (SHA-256 sau dimensiune). Nu a fost instalat.")
            }
            return file
        } catch (e: Exception) {
            // Any exception, including the checks above, deletes the partial file before it is
            // rethrown.
            file.delete()
            throw e
        }
    }

    /**
     * Ties the stream to its connection so that use disconnects it.
     */
    private class Download(val connection: HttpURLConnection) : AutoCloseable {
        val inputStream get() = connection.inputStream
        override fun close() = connection.disconnect()
    }

    private fun get(url: String): Download {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx reply fails the 200 check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 8_000
        connection.readTimeout = 30_000
        connection.useCaches = false
        // Reading responseCode sends the request and waits for the headers; connect or read
        // timeouts throw here.
        val status = connection.responseCode
        if (status != 200) {
            connection.disconnect()
            throw IOException("Serverul de actualizări a răspuns cu HTTP $status.")
        }
        return Download(connection)
    }
}
