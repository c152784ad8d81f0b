/*
 * Keeps unsent calls and feedback in outbox.json under the app's files directory. Every
 * read-modify-write runs under one Mutex on the IO dispatcher, so adds and drains in this process
 * do not lose each other's changes. A missing file reads as an empty outbox.
 */
package com.ralvetor.companion

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Items waiting to sync: a JSON file in the app's storage, locked against the screen and worker both writing. */
object OutboxStore {
    private val lock = Mutex()

    suspend fun peek(ctx: Context): Outbox = locked(ctx) { it }

    /** Removes one queued item per item sent, so items queued meanwhile stay. */
    suspend fun drain(ctx: Context, sent: Outbox) {
        // List minus drops only the first equal element. So with two identical drafts queued and
        // one sent, one of them stays.
        locked(ctx) { ob -> write(ctx, Outbox(sent.calls.fold(ob.calls) { l, c -> l - c }, sent.feedback.fold(ob.feedback) { l, f -> l - f })) }
    }

    suspend fun addFeedback(ctx: Context, draft: FeedbackDraft) {
        locked(ctx) { ob -> write(ctx, ob.copy(feedback = ob.feedback + draft)) }
    }

    private suspend fun <T> locked(ctx: Context, block: (Outbox) -> T): T =
        lock.withLock { withContext(Dispatchers.IO) { block(read(ctx)) } }

    private fun file(ctx: Context) = File(ctx.filesDir, "outbox.json")

    private fun read(ctx: Context): Outbox =
        file(ctx).takeIf { it.exists() }?.let { Json.decodeFromString<Outbox>(it.readText()) }
            ?: Outbox(emptyList(), emptyList())

    private fun write(ctx: Context, ob: Outbox) = file(ctx).writeText(Json.encodeToString(ob))
}
