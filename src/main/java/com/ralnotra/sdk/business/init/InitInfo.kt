package com.ralnotra.sdk.business.init

/** Where the app was launched from: an invite link gives type "invite" and its code. */
data class InitInfo(val type: String, val code: String)

/** Settings from the server's init reply. */
data class InitSettings(val loginMode: Int = 0)
