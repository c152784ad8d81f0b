package com.ralvetor.companion

import kotlinx.serialization.Serializable

/** Device registration request. */
@Serializable
data class RegisterRequest(
    val name: String,
    val deviceModel: String,
    val osVersion: String,
)
