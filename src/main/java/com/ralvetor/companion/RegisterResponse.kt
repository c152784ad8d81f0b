package com.ralvetor.companion

import kotlinx.serialization.Serializable

/** Registration response carrying the issued device token. */
@Serializable
data class RegisterResponse(
    val deviceToken: String,
)
