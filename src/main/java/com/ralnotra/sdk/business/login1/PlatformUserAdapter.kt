/*
 * Serves LoginUser from a stored PlatformUserSelfData snapshot, returning its fields directly. A
 * profile update reports success at once without changing the data, and a login request reports an
 * error.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.common.event.EventBus

open class PlatformUserAdapter(val data: PlatformUserSelfData) : LoginUser {

    override fun onInfoResult(info: UserInfo, eventId: Int) {
        EventBus.post(eventId, null, true)
    }

    override fun onLoginResult(eventId: Int) {
        // Token refresh is not supported here, so callers for eventId always receive an error.
        EventBus.post(eventId, Exception("not support"), true)
    }

    override fun getEmail(): String {
        return data.email
    }

    override fun getProvider(): CreationInfo {
        return data.getCreationInfo()
    }

    override fun getProviderIds(): List<String> {
        // links is comma-separated, and the empty check returns an empty list instead of a list
        // holding one empty string.
        return if (data.links.isEmpty()) {
            emptyList()
        } else {
            data.links.split(',')
        }
    }

    override fun getInfo(): UserInfo {
        // The getter of platformInfo throws when it was never set, and only parseCustomToken sets
        // it.
        return data.platformInfo!!
    }

    override fun getName(): String {
        return data.name
    }

    override fun getUid(): String {
        return data.uid
    }

    override fun getPhoto(): String {
        return data.photo
    }
}
