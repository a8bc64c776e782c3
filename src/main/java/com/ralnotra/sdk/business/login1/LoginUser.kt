/*
 * Common view of a signed-in user across providers, with callbacks that receive login and
 * user-info results by event id.
 */
package com.ralnotra.sdk.business.login1

sealed interface LoginUser {
    fun getUid(): String
    fun getEmail(): String
    fun getName(): String
    fun getPhoto(): String
    fun getProvider(): CreationInfo
    fun getProviderIds(): List<String?>

    fun getInfo(): UserInfo?

    fun onLoginResult(eventId: Int)

    fun onInfoResult(info: UserInfo, eventId: Int)
}
