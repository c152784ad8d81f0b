/*
 * Immutable screen state that starts loading, with an empty enrollment, zero pending counts and no
 * error.
 */
package com.ralvetor.companion

data class UiState(
    val loading: Boolean = true,
    val enrollment: Enrollment = Enrollment(),
    val pendingCalls: Int = 0,
    val pendingFeedback: Int = 0,
    val error: String? = null,
    val busy: Boolean = false,
)
