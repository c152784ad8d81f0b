/*
 * Serializable reply whose accepted count and summary fall back to zero and empty when absent from
 * input.
 */
package com.ralvetor.companion

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(val accepted: Int = 0, val summary: String = "")
