/*
 * Checks that checkWhiteDevice posts true only when the server's white list holds this device's
 * id. check passes it a one-shot callback id from EventBus.register and polls the looper until the
 * Boolean arrives. InitRoutes.whiteDevices is the list the server answers with.
 */
package com.ralnotra.sdk.business

import apiserver.InitRoutes
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.launchGame
import com.ralnotra.sdk.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhiteDeviceCheckerTest {
    private fun check(): Boolean? {
        var result: Boolean? = null
        // The callback id goes in and the answer comes back as its argument, so result stays null
        // until it is posted.
        checkWhiteDevice(EventBus.register { _, ok: Boolean, _ -> result = ok })
        waitFor { result != null }
        return result
    }

    @Test
    fun whiteListedDevicePostsTrue() {
        launchGame()
        InitRoutes.whiteDevices.add(AppConfig.deviceInfo.deviceId)
        assertEquals(true, check())
    }

    @Test
    fun emptyOrForeignReplyPostsFalse() {
        val game = launchGame()
        InitRoutes.whiteDevices.clear()
        // An empty white list answers false.
        assertEquals(false, check())
        // The server names the white-listed ad id, not this device.
        InitRoutes.whiteDevices.add(AdvertisingIdClient.getAdvertisingIdInfo(game.get()).id!!)
        assertEquals(false, check())
    }
}
