/*
 * Reads the saved enrollment from Prefs and exits early when the device is not onboarded or has no
 * token. Otherwise it reads the battery charge and peeks at the outbox, then sends both in one
 * sync call, draining the outbox only after that call returns. Any exception in that sequence ends
 * the run with a retry. schedule registers the job once under a fixed unique name and requires a
 * network connection.
 */
package com.ralvetor.companion

import android.content.Context
import android.os.BatteryManager
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.first
import java.util.concurrent.TimeUnit

/**
 * Periodic (30 min) upload of the outbox and the phone's battery level.
 * Retries on failure.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val enr = Prefs.flow(applicationContext).first()
        // Returning success rather than retry here avoids backoff for an unenrolled device; the
        // periodic schedule still runs it again later.
        if (!enr.isOnboarded || enr.deviceToken.isBlank()) return Result.success()

        return try {
            val bm = applicationContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // CAPACITY gives the remaining charge as a percentage, which is sent unchanged.
            val battery = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            val outbox = OutboxStore.peek(applicationContext)
            Api(enr.serverUrl).sync(SyncPayload(enr.deviceToken, battery, outbox.calls, outbox.feedback))
            // Drained only once the upload succeeded, so a failure keeps the queue.
            OutboxStore.drain(applicationContext, outbox)
            Result.success()
        } catch (e: Exception) {
            // This catches failures from the battery read, peek, the upload or drain alike, so
            // queued items are offered again on the next attempt.
            Result.retry()
        }
    }

    companion object {
        private const val NAME = "companion-sync"

        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequestBuilder<SyncWorker>(30, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // KEEP leaves an already enqueued job with this name untouched, so repeated schedule
            // calls do not restart the 30-minute period.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }
    }
}
