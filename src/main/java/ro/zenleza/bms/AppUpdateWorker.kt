/*
 * Background WorkManager job that fetches the update manifest and records it through AppUpdates.
 */
package ro.zenleza.bms

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class AppUpdateWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {
    /**
     * Any exception asks WorkManager to retry later. The result is not recorded if the work was
     * stopped while fetching.
     */
    override fun doWork(): Result = try {
        val release = AppUpdates.fetch()
        if (!isStopped) AppUpdates.observe(applicationContext, release)
        Result.success()
    } catch (_: Exception) { Result.retry() }
}
