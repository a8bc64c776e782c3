/*
 * Round-trips game data through the transfer save and load events as a logged-in guest. Saving
 * returns code 1 with a code in data, and loading that code returns the saved string. An unknown
 * code and an empty save are answered with their localized messages instead of data.
 */
package com.ralnotra.sdk.business.data

import com.ralnotra.sdk.business.LangText
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.business.social.callGame
import com.ralnotra.sdk.business.social.code
import com.ralnotra.sdk.business.social.data
import com.ralnotra.sdk.business.social.loginAsGuest
import com.ralnotra.sdk.business.textOf
import com.ralnotra.sdk.launchGame
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransferTest {
    @Test
    fun dataIsSavedUnderACodeAndLoadedBack() {
        launchGame()
        loginAsGuest()
        val saved = callGame(SdkEvent.TransferSave, "level=7;gold=120")
        assertEquals("1", saved.code)
        // The code from the save's data is passed as the argument to load.
        val loaded = callGame(SdkEvent.TransferLoad, saved.data.jsonPrimitive.content)
        assertEquals(JsonPrimitive("level=7;gold=120"), loaded.data)

        val unknown = callGame(SdkEvent.TransferLoad, "nocode")
        assertEquals(JsonPrimitive(textOf(LangText.TransferDataNotFound)), unknown["msg"])
        // An empty string is refused as invalid rather than saved.
        val empty = callGame(SdkEvent.TransferSave, "")
        assertEquals(JsonPrimitive(textOf(LangText.TransferDataInvalid)), empty["msg"])
    }
}
