/*
 * Sends JSON POSTs to the companion server and decodes the replies. register and sync encode their
 * request, hand it to post, and decode the text it returns, skipping keys the model classes lack.
 * post runs on the IO dispatcher, so callers may suspend from the main thread.
 */
package com.ralvetor.companion

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** The companion server's HTTP API: JSON POSTs below its base URL, off the main thread. */
class Api(private val serverUrl: String) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun register(req: RegisterRequest): RegisterResponse =
        json.decodeFromString(post("/register", json.encodeToString(req)))

    suspend fun sync(payload: SyncPayload): SyncResponse =
        json.decodeFromString(post("/sync", json.encodeToString(payload)))

    /** Throws with a message that says what went wrong: no answer, or a refused one. */
    private suspend fun post(path: String, body: String): String = withContext(Dispatchers.IO) {
        val conn = URL(serverUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            // A non-2xx code throws IllegalStateException with the error body appended. That is
            // not an IOException, so it passes the catch below without being wrapped.
            check(code in 200..299) {
                "Server refused the request (HTTP $code) ${conn.errorStream?.reader()?.readText().orEmpty()}".trim()
            }
            conn.inputStream.reader().use { it.readText() }
        } catch (e: IOException) {
            throw IOException("Cannot reach the server at $serverUrl: ${e.message}", e)
        } finally {
            conn.disconnect()
        }
    }
}
