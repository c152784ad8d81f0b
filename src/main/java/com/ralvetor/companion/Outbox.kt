package com.ralvetor.companion

/**
 * Queued items waiting to sync. The list sizes give the pending counts.
 */
data class Outbox(val calls: List<CallOutcome>, val feedback: List<FeedbackDraft>)
