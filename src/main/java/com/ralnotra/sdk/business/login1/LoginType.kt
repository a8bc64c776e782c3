/*
 * Lists login providers and parses their names.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.business.AppConfig

enum class LoginType {
    guest,
    fb,
    gp,
    ap,
    huawei,
    gg,
    fbinstant;

    companion object {
        /**
         * "device" and "guest" map to guest. Other names parse only when loginMode is non-zero,
         * and any type LoginManager does not support, such as ap, becomes null.
         */
        fun fromString(s: String): LoginType? {
            val type = when {
                s == "device" || s == "guest" -> guest
                else -> if (AppConfig.settings().loginMode != 0) try {
                    valueOf(s)
                } catch (e: Throwable) {
                    null
                } else null
            }
            return type?.let { if (LoginManager.isSupportedType(it)) it else null }
        }
    }
}
