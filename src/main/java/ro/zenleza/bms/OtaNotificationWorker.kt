/*
 * Polls the OTA snapshot for the stored session token and passes it to OtaNotifications.
 */
package ro.zenleza.bms

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class OtaNotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val session = SessionStore(applicationContext)
        val token = session.token()
        // With no token there is nothing to poll, so the run counts as done.
        if (token.isBlank()) return Result.success()
        val api = ApiClient()
        return try {
            val snapshot = api.otaSnapshot(token)
            // The token is re-read so a snapshot fetched for a session that ended meanwhile, or
            // for a stopped job, is not applied.
            if (!isStopped && session.token() == token) {
                OtaNotifications.observe(applicationContext, token, snapshot)
            }
            Result.success()
        } catch (e: ApiException) {
            // Only an auth failure for the still-current token clears notifications; other API errors leave them.
            if (e.statusCode == 401 && session.token() == token) {
                OtaNotifications.clear(applicationContext)
            }
            Result.success()
        } catch (_: Exception) {
            // Any other exception asks WorkManager to run the job again later.
            Result.retry()
        } finally {
            // Closes the client on success and on every exception.
            api.close()
        }
    }
}
