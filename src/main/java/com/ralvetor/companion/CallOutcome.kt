package com.ralvetor.companion

import kotlinx.serialization.Serializable

/**
 * One reported call outcome.
 */
@Serializable
data class CallOutcome(
    val externalNumber: String,
    val direction: String,
    val durationSec: Int,
    val startedAt: Long,
    /** Optional free-text note; empty when none was given. */
    val note: String = "",
)
