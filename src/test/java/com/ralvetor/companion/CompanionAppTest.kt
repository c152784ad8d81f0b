/*
 * Drives the real activity under Robolectric through enrolment, queuing feedback and syncing. It
 * runs against the local server stub unless the companion.server system property names another
 * server. Each step waits for its text and prints the semantics tree, so the run leaves a trace of
 * every screen. Checks on what the server received run only against the stub.
 */
package com.ralvetor.companion

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ralvetor.companion.stub.CompanionServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app run against the stand-in (or -Dcompanion.server), printing each screen. */
@RunWith(RobolectricTestRunner::class)
class CompanionAppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val stub = CompanionServer()
    private val server = System.getProperty("companion.server") ?: stub.url
    /**
     * This server is stopped right after it starts, so its URL points at a closed port and
     * enrolment fails to connect.
     */
    private val down = CompanionServer().apply { stop() }

    @Before fun setUp() {
        // The host's part: the provider starts WorkManager from the manifest.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ralvetor.companion.androidx-startup")
        runBlocking { Prefs.save(ctx, "", "", "") } // DataStore outlives a Robolectric test
    }

    @After fun tearDown() = stub.stop()

    private fun show(text: String) {
        // Waits up to ten seconds, because enrolment and sync finish off the main thread.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        println(rule.onRoot().printToString())
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextInput(text)

    private fun addFeedback(customer: String, verbatim: String) {
        type("Customer number", customer)
        // Picks the chip labelled 2, which is why the stub later expects a rating of 2.
        click("2")
        type("Verbatim", verbatim)
        click("Add feedback")
    }

    @Test fun enrolQueueAndSync() {
        ActivityScenario.launch(MainActivity::class.java).use {
            show("Enrol this device")
            // Three spaces count as blank, so the first Enrol must fail on the required-field
            // check and not on the dead server.
            type("Your name", "   ")
            type("Server URL", down.url)
            click("Enrol")
            show("Your name and server URL are required")
            click("Dismiss")
            // Waits for the error to go, so later text lookups cannot match the old message.
            rule.waitUntil { rule.onAllNodesWithText("Dismiss").fetchSemanticsNodes().isEmpty() }
            type("Your name", "Ana")
            click("Enrol")
            show("Cannot reach the server at ${down.url}: Connection refused")
            assertEquals("", runBlocking { Prefs.flow(ctx).first() }.deviceToken)
            // The URL field still holds down.url. Replacing it with a padded, slash-ended form
            // expects the app to store it as plain server, as asserted after the scenario.
            rule.onNodeWithText(down.url).performTextReplacement(" $server/ ")
            click("Enrol")
            show("Enrolled: Ana")
            addFeedback("C-1", " too slow ")
            show("Pending feedback: 1")
            addFeedback("C-2", "fine")
            show("Pending feedback: 2")
        }
        val enr = runBlocking { Prefs.flow(ctx).first() }
        assertEquals(server, enr.serverUrl)
        if (server == stub.url) assertEquals(listOf(enr.deviceToken), stub.tokens)
        // Enrolment must leave exactly one unique work entry named companion-sync, in the ENQUEUED
        // state.
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("companion-sync").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)

        // A token the server does not know: the error shows and the queue stays, after a restart too.
        runBlocking { Prefs.save(ctx, "Ana", server, "not-issued") }
        ActivityScenario.launch(MainActivity::class.java).use {
            show("Pending feedback: 2")
            click("Sync now")
            show("Server refused the request (HTTP 401) Unknown device token")
        }
        runBlocking { Prefs.save(ctx, "Ana", server, enr.deviceToken) }
        // This scenario is not closed with use, so the activity stays up for the checks that
        // follow.
        ActivityScenario.launch(MainActivity::class.java)
        show("Pending feedback: 2")
        rule.onNodeWithText("Server: $server").assertExists()
        click("Sync now")
        show("Pending feedback: 0")
        // The stub must have received both drafts in order, with the padded verbatim trimmed.
        if (server == stub.url) assertEquals(listOf(FeedbackDraft("C-1", 2, "too slow"), FeedbackDraft("C-2", 2, "fine")), stub.feedback)
    }
}
