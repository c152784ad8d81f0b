/*
 * Runs SyncWorker directly through the work-testing builder against a fresh stub in each test. The
 * battery shadow is fixed at 42 percent, one feedback draft is queued, and the device is saved as
 * enrolled with token t-1, which the stub already holds.
 */
package com.ralvetor.companion

import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.ralvetor.companion.stub.CompanionServer
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SyncWorker run as WorkManager runs it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val stub = CompanionServer().apply { tokens += "t-1" }
    private val feedback = FeedbackDraft("C-1", 3, "ok")

    @Before fun setUp() = runBlocking {
        shadowOf(ctx.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
        OutboxStore.addFeedback(ctx, feedback)
        Prefs.save(ctx, "Ana", stub.url, "t-1")
    }

    @After fun tearDown() = stub.stop()

    private fun work() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(ctx).build().doWork() }

    private fun queued() = runBlocking { OutboxStore.peek(ctx) }.feedback

    @Test fun sendsBatteryAndOutboxOnceEnrolled() {
        // An empty name must make the worker succeed without syncing, so no battery level reaches
        // the stub.
        runBlocking { Prefs.save(ctx, "", stub.url, "t-1") }
        assertEquals(Result.success(), work())
        assertEquals(emptyList<Int>(), stub.batteryLevels)
        runBlocking { Prefs.save(ctx, "Ana", stub.url, "t-1") }
        // This runs inside the stub's /sync handler after the payload has been read, so the draft
        // added here must survive the drain.
        stub.onSync = { runBlocking { OutboxStore.addFeedback(ctx, feedback) } } // queued meanwhile: stays
        assertEquals(Result.success(), work())
        assertEquals(listOf(42), stub.batteryLevels)
        assertEquals(listOf(feedback), stub.feedback)
        assertEquals(listOf(feedback), queued())
    }

    @Test fun serverDownRetriesAndKeepsOutbox() {
        stub.stop()
        // With the stub stopped, the worker must ask for a retry and leave the queued draft in
        // place.
        assertEquals(Result.retry(), work())
        assertEquals(listOf(feedback), queued())
    }
}
