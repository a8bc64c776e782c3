// Stand-in for AppLovin's SDK utilities: the string check adapters use.
package com.applovin.sdk

object AppLovinSdkUtils {
    @JvmStatic
    fun isValidString(s: String?): Boolean = !s.isNullOrEmpty()
}
