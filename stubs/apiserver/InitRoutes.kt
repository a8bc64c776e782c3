// Stand-in for the API server's init, heartbeat and white-device routes (in-memory state).
package apiserver

import com.ralnotra.sdk.common.util.TextDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject

object InitRoutes : Routes {
    /** An update the server asks the app for. */
    data class Update(val forced: Boolean, val url: String)

    @Volatile var loginMode = 1
    @Volatile var bannerEnabled = true
    @Volatile var update: Update? = null

    /** Init and heartbeat requests received, oldest first. */
    val inits = CopyOnWriteArrayList<JsonObject>()
    val heartbeats = CopyOnWriteArrayList<JsonObject>()

    /** Device or ad ids the server knows as white devices. */
    val whiteDevices: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun heartbeatCount(did: String) = heartbeats.count { it.str("did") == did }

    override fun routes() = mapOf(
        "/sdk/api/init" to Route { req ->
            inits.add(req)
            ok(mapOf("login_mode" to loginMode, "banner" to bannerEnabled, "update" to update?.let { mapOf("forced" to it.forced, "url" to it.url) }))
        },
        "/sdk/api/heartbeat" to Route { req ->
            heartbeats.add(req)
            ok(mapOf("count" to heartbeatCount(req.str("did"))))
        },
        // data is ",did,adId"; the reply names the first of them that is white-listed.
        "/sdk/api/checkWhiteDevice" to Route { req ->
            val ids = TextDecoder.decode(req.str("data")).orEmpty().split(",").drop(1)
            val id = ids.firstOrNull { it in whiteDevices }
            ok(mapOf("result" to if (id == null) "" else "w1" + TextDecoder.normalize("${req.str("time")}_^${id}_^1")))
        },
    )
}
