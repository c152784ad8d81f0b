package com.ralvetor.companion

/** Local enrollment state: who is enrolled and which server to talk to. */
data class Enrollment(
    val name: String = "",
    val serverUrl: String = "",
    val deviceToken: String = "",
) {
    /**
     * Device token is not required; a whitespace-only name or URL counts as missing.
     */
    val isOnboarded: Boolean get() = name.isNotBlank() && serverUrl.isNotBlank()
}
