package com.ralvetor.companion

import kotlinx.serialization.Serializable

/**
 * One reported feedback entry for a customer.
 */
@Serializable
data class FeedbackDraft(
    val customerNumber: String,
    val rating: Int,
    val verbatim: String,
)
