// Stand-in for the API server's invite, leaderboard and transfer services (the game's own server,
// not rebuilt): invite codes, binds, scores and transfers kept in memory.
package apiserver

import com.ralnotra.sdk.common.util.BrandNameFormatter
import com.ralnotra.sdk.common.util.TextDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object SocialRoutes : Routes {
    /** Invite code per inviting uid. */
    private val codes = HashMap<String, String>()

    /** Devices bound per inviting uid. */
    private val binds = HashMap<String, MutableSet<String>>()
    private val rewarded = HashSet<String>()
    private val names = HashMap<String, String>()

    /** Best score per uid, per board, in order of arrival. */
    private val boards = HashMap<String, LinkedHashMap<String, Long>>()
    private val transfers = HashMap<String, String>()

    /** The invite text per app id; the app id itself when unset. */
    val inviteTexts = HashMap<String, String>()

    /** Applied to getInvites' data before it is sent: a faulty server for the client's checks. */
    @Volatile
    var tamper: (String) -> String = { it }

    override fun routes() = mapOf(
        "/sdk/invite/inviteInfo" to route { req ->
            val code = codes.getOrPut(req.str("uid").ifEmpty { return@route fail(1, "no uid") }) { newCode() }
            val app = req.str("app_id")
            ok(mapOf("data" to "${inviteTexts[app] ?: app}_^https://example.com/$app/invite?type=invite&code=$code"))
        },
        "/sdk/invite/getInvites" to route { req ->
            val uid = req.str("uid")
            ok(mapOf("data" to tamper("${uid}_^${binds[uid]?.size ?: 0}_^${req.str("time")}")))
        },
        "/sdk/user/bind" to route { req ->
            val (code, did) = decoded(req).split(',', limit = 2).takeIf { it.size == 2 && req.str("type") == "2" }
                ?: return@route fail(2, "bad bind")
            val inviter = codes.entries.firstOrNull { it.value == code }?.key ?: return@route fail(3, "unknown code")
            binds.getOrPut(inviter) { HashSet() }.add(did)
            ok(emptyMap())
        },
        "/sdk/invite/validInvite" to route { req ->
            val did = decoded(req)
            when {
                binds.values.none { did in it } -> fail(4, "not invited")
                !rewarded.add(did) -> fail(5, "already rewarded")
                else -> ok(emptyMap())
            }
        },
        "/sdk/leaderboard/userUpdate" to route { req ->
            val name = payload(req).str("name").ifEmpty { return@route fail(6, "no name") }
            names[req.str("uid")] = name
            ok(mapOf("data" to mapOf("uid" to req.str("uid"), "name" to name)))
        },
        "/sdk/leaderboard/score" to route { req ->
            val p = payload(req)
            val score = p.str("score").toLongOrNull() ?: return@route fail(6, "no score")
            val board = boards.getOrPut(p.str("board")) { LinkedHashMap() }
            board.merge(req.str("uid"), score) { a, b -> maxOf(a, b) }
            ok(mapOf("data" to ranked(p.str("board")).first { it["uid"] == req.str("uid") }))
        },
        "/sdk/leaderboard/queryInit" to route { req ->
            val ranked = ranked(payload(req).str("board"))
            ok(mapOf("data" to mapOf("total" to ranked.size, "self" to ranked.firstOrNull { it["uid"] == req.str("uid") })))
        },
        "/sdk/leaderboard/query" to route { req ->
            val p = payload(req)
            val start = p.str("start").toIntOrNull() ?: 0
            ok(mapOf("data" to ranked(p.str("board")).drop(start).take(p.str("count").toIntOrNull() ?: 20)))
        },
        "/sdk/transfer/save" to route { req ->
            val data = req.str("data").ifEmpty { return@route fail(7, "no data") }
            val code = generateSequence { BrandNameFormatter.random(8).uppercase() }.first { it !in transfers }
            transfers[code] = data
            ok(mapOf("data" to code))
        },
        "/sdk/transfer/load" to route { req -> ok(mapOf("data" to transfers[req.str("data")].orEmpty())) },
    )

    private fun route(fn: (JsonObject) -> JsonObject) = Route { synchronized(this) { fn(it) } }

    private fun newCode() = generateSequence { BrandNameFormatter.random(6) }.first { it !in codes.values }

    private fun decoded(req: JsonObject) = TextDecoder.decode(req.str("data")).orEmpty()

    /** The game's JSON payload, sent as "data". */
    private fun payload(req: JsonObject) = Json.parseToJsonElement(req.str("data")).jsonObject

    /** A board's entries, best score first, earlier arrival first among equals. */
    private fun ranked(board: String) = boards[board].orEmpty().entries
        .sortedByDescending { it.value }
        .mapIndexed { i, (uid, score) -> mapOf("rank" to i + 1, "uid" to uid, "name" to names[uid], "score" to score) }
}
