/*
 * Pairs the queued call outcomes and feedback drafts as one serializable snapshot.
 */
package com.ralvetor.companion

import kotlinx.serialization.Serializable

@Serializable
data class Outbox(val calls: List<CallOutcome>, val feedback: List<FeedbackDraft>)
