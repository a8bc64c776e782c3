// Stand-in for the SDK's API server (the game's own server, not rebuilt): a JDK HttpServer on
// 127.0.0.1 with in-memory state. Each route computes its reply from the request's JSON body;
// the manifest's flow998_res_API_URL points the SDK at it.
package apiserver

import com.ralnotra.sdk.common.util.JsonUtil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** Answers one path; the request is the JSON body plus "region" from the query. */
fun interface Route {
    fun reply(req: JsonObject): JsonObject
}

/** The routes of one part of the API. */
interface Routes {
    fun routes(): Map<String, Route>
}

object ApiServer {
    private var server: HttpServer? = null
    private val routes = HashMap<String, Route>()

    /** Every event-log and ad-event request received, oldest first. */
    val events = CopyOnWriteArrayList<JsonObject>()

    @Synchronized
    fun start(port: Int) {
        if (server != null) return
        listOf(LogRoutes, InitRoutes, UserRoutes, SocialRoutes).forEach { routes.putAll(it.routes()) }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    private fun handle(ex: HttpExchange) {
        val text = ex.requestBody.readBytes().decodeToString()
        val body = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
        val region = ex.requestURI.query.orEmpty().substringAfter("region=", "").substringBefore('&')
        val route = routes[ex.requestURI.path]
        val reply = try {
            route?.reply(JsonObject(body + ("region" to JsonPrimitive(region)))) ?: fail(404, "no route ${ex.requestURI.path}")
        } catch (e: Exception) {
            fail(500, e.toString())
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(if (route == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toInt() ?: 18765)
        println("API server stand-in on 127.0.0.1:${args.firstOrNull() ?: 18765}")
    }
}

/** A success reply carrying content. */
fun ok(content: Map<String, Any?>): JsonObject =
    JsonObject(mapOf("code" to JsonPrimitive(0), "content" to JsonUtil.toJsonElement(content)))

fun fail(code: Int, msg: String): JsonObject = JsonObject(mapOf("code" to JsonPrimitive(code), "msg" to JsonPrimitive(msg)))

/** A request field as text, "" when missing. */
fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

object LogRoutes : Routes {
    override fun routes() = mapOf(
        "/sdk/event/log" to Route { ApiServer.events.add(it); ok(emptyMap()) },
        "/flowsdk/ad" to Route { ApiServer.events.add(it); ok(emptyMap()) },
    )
}
