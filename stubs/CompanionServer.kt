// Stand-in for the companion server, which cannot be had: /register issues and remembers a fresh
// token; /sync refuses an unknown one (401), else keeps and counts what it got. Logs each request.
package com.ralvetor.companion.stub

import com.ralvetor.companion.CallOutcome
import com.ralvetor.companion.FeedbackDraft
import com.ralvetor.companion.RegisterRequest
import com.ralvetor.companion.RegisterResponse
import com.ralvetor.companion.SyncPayload
import com.ralvetor.companion.SyncResponse
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.serialization.json.Json

class CompanionServer(port: Int = 0) {
    val tokens = mutableListOf<String>()
    val calls = mutableListOf<CallOutcome>()
    val feedback = mutableListOf<FeedbackDraft>()
    val batteryLevels = mutableListOf<Int>()
    var onSync = {}
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        handle("/register") { body ->
            val req = Json.decodeFromString<RegisterRequest>(body)
            val token = UUID.randomUUID().toString().also { tokens += it }
            log("register ${req.name} (${req.deviceModel}, ${req.osVersion})")
            200 to Json.encodeToString(RegisterResponse(token))
        }
        handle("/sync") { body ->
            val p = Json.decodeFromString<SyncPayload>(body)
            if (p.deviceToken !in tokens) return@handle 401 to "Unknown device token".also { log("sync refused: $it") }
            calls += p.calls
            feedback += p.feedback
            batteryLevels += p.batteryPct
            onSync()
            val summary = "${p.calls.size} calls, ${p.feedback.size} feedback, battery ${p.batteryPct}%"
            log("sync accepted: $summary")
            200 to Json.encodeToString(SyncResponse(p.calls.size + p.feedback.size, summary))
        }
        server.start()
        log("listening on $url")
    }

    fun stop() = server.stop(0)

    private fun handle(path: String, reply: (String) -> Pair<Int, String>) = server.createContext(path) { ex ->
        val (code, text) = reply(ex.requestBody.reader().use { it.readText() })
        ex.sendResponseHeaders(code, 0)
        ex.responseBody.use { it.write(text.toByteArray()) }
    }

    private fun log(msg: String) = println("[companion-server] $msg")
}

/** Argument: the port (8080). */
fun main(args: Array<String>) {
    CompanionServer(args.firstOrNull()?.toInt() ?: 8080)
}
