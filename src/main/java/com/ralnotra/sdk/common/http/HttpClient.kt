/*
 * Performs one blocking HTTP exchange per execute call and wraps the status code and body text.
 * json parses that text on demand. Because execute blocks on the network, it has to run off the
 * main thread, for example through MainExecutor.runOnBackground.
 */
package com.ralnotra.sdk.common.http

import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicRef
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * timeout is in milliseconds.
 */
class HttpRequest(val method: String, val url: String, val timeout: Int = 15000)

class HttpResponse(val code: Int, val body: String) {
    /** The body as a JSON object, or null when it is not one. */
    fun json(): JsonObject? = try {
        // jsonObject throws when the element is not an object, so "", "[1]" or "42" all yield
        // null.
        Json.parseToJsonElement(body).jsonObject
    } catch (e: Throwable) {
        null
    }
}

/** Sends JSON bodies over HttpURLConnection; the app key goes in a header. */
class HttpClient(private val name: String, private val uidRef: AtomicRef<String>, private val appKey: String) {
    fun execute(request: HttpRequest, body: String): HttpResponse {
        Napier.d(tag = name) { "${request.method} ${request.url} uid=${uidRef.value}" }
        val conn = URL(request.url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = request.method
            // The connect timeout is capped at 15 s while the read timeout is not. A timeout of
            // 30000 gives connect 15000 and read 30000; 5000 gives 5000 for both.
            conn.connectTimeout = minOf(request.timeout, 15000)
            conn.readTimeout = request.timeout
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-App-Key", appKey)
            if (request.method != "GET") {
                conn.doOutput = true
                // GET sends no body; other methods send body as UTF-8.
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = conn.responseCode
            // Codes of 400 and above read the error stream, which may be null; the body is then
            // "". Any status code yields a response.
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            return HttpResponse(code, stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            // Runs even when the exchange throws; I/O exceptions still reach the caller.
            conn.disconnect()
        }
    }
}
