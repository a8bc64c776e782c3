package com.ralnotra.sdk.business.login1

sealed interface LoginUser {
    val uid: String
    val email: String
    val name: String
    val provider: AuthProvider
    fun getProviderIds(): List<String?>

    fun getInfo(): UserInfo?

    fun onLoginResult(eventId: Int)

    fun onInfoResult(info: UserInfo, eventId: Int)
}
