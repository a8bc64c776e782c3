// Stand-in for the API server's user routes (in-memory state): user tokens carry a Firebase custom
// token naming the request's user; user info links platform accounts named by their tokens.
package apiserver

import com.ralnotra.sdk.common.util.TextDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object UserRoutes : Routes {
    /** Country and API region, picked for a device. */
    private val countries = listOf("US" to "us", "JP" to "asia", "DE" to "eu", "BR" to "sa")
    private val regions = ConcurrentHashMap<String, String>()
    private val links = ConcurrentHashMap<String, Pair<String, String>>()

    /** User-info requests received, oldest first. */
    val infoRequests = CopyOnWriteArrayList<JsonObject>()

    override fun routes() = mapOf(
        // The uid is the request's user, else one made for its device.
        "/sdk/user/token" to Route { req ->
            val uid = req.str("uid").ifEmpty { "d:" + req.str("did") }
            val (country, region) = countries[Math.floorMod(req.str("did").hashCode(), countries.size)]
            regions.putIfAbsent(uid, region)
            // The token's signature part is empty here, whereas a Firebase custom token is a JWT
            // signed with a service account key.
            val token = "e30." + TextDecoder.normalize("{\"uid\":\"$uid\"}") + "."
            ok(mapOf("api_region" to regions[uid], "country" to country, "firebase_custom_token" to token, "time" to System.currentTimeMillis() / 1000))
        },
        "/sdk/user/info" to Route(::info),
    )

    /** The user is the one the id_token names (while valid); data holds platform credentials to link. */
    private fun info(req: JsonObject): JsonObject {
        infoRequests.add(req)
        var uid = req.str("uid")
        if (req.str("id_token").isNotEmpty()) {
            val claims = claims(req.str("id_token")) ?: return fail(401, "bad id_token")
            if (claims.str("exp").toLong() * 1000 <= System.currentTimeMillis()) return fail(401, "id_token expired")
            uid = claims.str("uid")
        }
        val region = regions[uid] ?: return fail(404, "no user $uid")
        TextDecoder.decode(req.str("data"))?.takeIf { it.isNotEmpty() }?.let {
            val credentials = Json.parseToJsonElement(it).jsonObject
            val account = claims(credentials.str("token"))?.str("sub") ?: return fail(401, "bad platform token")
            links[uid] = credentials.str("type") to account
        }
        val (platform, account) = links[uid] ?: ("guest" to uid)
        return ok(mapOf("platform" to platform, "account" to account, "data" to region))
    }

    private fun claims(token: String): JsonObject? =
        runCatching { Json.parseToJsonElement(TextDecoder.decode(token.split('.')[1])!!).jsonObject }.getOrNull()
}
