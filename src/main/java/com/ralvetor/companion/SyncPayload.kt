/*
 * Serializable record of a device token and battery value, plus call and feedback lists that
 * default to empty.
 */
package com.ralvetor.companion

import kotlinx.serialization.Serializable

@Serializable
data class SyncPayload(
    val deviceToken: String,
    val batteryPct: Int,
    val calls: List<CallOutcome> = emptyList(),
    val feedback: List<FeedbackDraft> = emptyList(),
)
