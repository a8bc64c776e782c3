package com.ralnotra.sdk.business.login1

import java.util.concurrent.ConcurrentHashMap

/**
 * The server's user info: the platform and account linked to the user, and data, the user's
 * region, which SetRegion carries.
 */
data class UserInfo(val platform: String, val account: String, val data: String = "") {
    /**
     * Validity needs both platform and account; data may be empty.
     */
    fun isValid(): Boolean = platform.isNotEmpty() && account.isNotEmpty()
}

/** The last user info the server gave for each uid. */
internal object PlatformInfoStore {
    private val infos = ConcurrentHashMap<String, UserInfo>()

    fun find(uid: String): UserInfo? = infos[uid]

    fun put(uid: String, info: UserInfo) {
        infos[uid] = info
    }
}

/**
 * When the user was created (ms), whether that time is unknown, and whether this sign-in
 * registered the user (null: unknown).
 */
data class CreationInfo(val time: Long, val unknown: Boolean, val isNew: Boolean?)

/** The user's name with the linked platform account, kept together in the profile's display name. */
class DisplayName(val name: String, val account: String, val platform: String) {
    /**
     * Example: name "Ann", account "42", platform "gp" gives "Ann_^42_^gp". When account and
     * platform are both empty, only the name is kept.
     */
    fun format(): String = if (account.isEmpty() && platform.isEmpty()) name else listOf(name, account, platform).joinToString(SEP)

    companion object {
        private const val SEP = "_^"

        /** A text without the two parts is the name alone. */
        fun parse(s: String): DisplayName {
            val parts = s.split(SEP)
            if (parts.size < 3) return DisplayName(s, "", "")
            // The last two parts are the account and the platform, so a name containing the
            // separator survives. For example, "a_^b_^42_^gp" gives the name "a_^b".
            return DisplayName(parts.dropLast(2).joinToString(SEP), parts[parts.size - 2], parts.last())
        }
    }
}
