/*
 * Collects the key names used for stored preferences. The helpers build per-user or per-product
 * keys by appending ids to a prefix.
 */
package com.ralnotra.sdk.business

object PrefKeys {
    const val tFilterPrefix = "t_filter_"
    const val productLocalePrefix = "product_locale_"
    const val productTypesKey = "product_types"
    const val fopenTimeKey = "fopen_time"
    const val abOnceKey = "ab_once"
    const val abOnceIdKey = "ab_once_id"
    const val abSuccKey = "ab_succ"
    const val deviceUidKey = "device_uid"
    const val sTokenKey = "s_token"
    const val existedPrefix = "existed_"
    const val regTimePrefix = "regTime_"
    const val socialBoundKey = "social_bound"
    const val socialInviteRewardedKey = "social_invite_rewarded"
    const val socialInviteCodeBoundKey = "social_invite_code_bound"
    const val heartbeatKey = "m_heartbeat1"
    const val rewardedKey = "m_rewarded"
    const val segvKey = "segv"

    /**
     * Joins the two ids with '^', e.g. uid "u1" and product "p9" give "t_filter_u1^p9".
     */
    fun filterKey(uid: String, productId: String): String {
        return tFilterPrefix + uid + '^' + productId
    }

    fun productLocaleKey(id: String): String {
        return productLocalePrefix + id
    }

    /**
     * Appends the uid with no separator, so uid "42" gives "regTime_42"; existedKey follows the
     * same pattern.
     */
    fun regTimeKey(uid: String): String {
        return regTimePrefix + uid
    }

    fun existedKey(uid: String): String {
        return existedPrefix + uid
    }
}
