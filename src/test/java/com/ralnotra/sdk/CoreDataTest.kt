/*
 * Checks that the game-facing data classes write their JSON as the SDK expects. Charge types and
 * product lists carry product ids in ProductIdCodec's coded form while still giving back the plain
 * id. Device info reuses the stored device id, has a short form of two keys, and fills its screen
 * field some time after it is created.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.business.charge.ProductIdCodec
import com.ralnotra.sdk.business.createDeviceInfo
import com.ralnotra.sdk.common.storage.KeyValueStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreDataTest {
    @Test
    fun chargeAndUserDataCarryCodedProductIds() {
        val coded = ProductIdCodec.encode("gem_100")
        // Flow998_ChargeOptions is given the coded id, and its productId gives back the plain one.
        assertEquals("gem_100", Flow998_ChargeOptions(coded).productId)
        assertEquals("gem_100", ProductIdCodec.decode(coded))

        // The charge's toString is parsed as JSON, so the assertions read what is sent: productId
        // is the coded value and expires stays a number.
        val charge = Json.parseToJsonElement(Flow998_DataCharge("o1", "ext", "gem_100", 1, true, 99L).toString()).jsonObject
        assertEquals(JsonPrimitive(coded), charge["productId"])
        assertEquals(JsonPrimitive(99L), charge["expires"])

        val products = Json.parseToJsonElement(Flow998_DataChargeProduct.encode(listOf(
            Flow998_DataChargeProduct("gem_100", "0.99", "100", "USD"),
            Flow998_DataChargeProduct("gem_500", "4.99", "500", "USD"),
        ))).jsonArray
        assertEquals(JsonPrimitive(ProductIdCodec.encode("gem_500")), products[1].jsonObject["productId"])
        assertEquals(JsonPrimitive("4.99"), products[1].jsonObject["money"])

        val user = Flow998_DataGetUser("u1", "Ann", "http://p", null, "US").toJsonElement().jsonObject
        // A null region is written as JSON null; if the key were left out, the lookup would give
        // Kotlin null instead.
        assertEquals(JsonNull, user["region"])
    }

    @Test
    fun deviceInfoKeepsItsIdAndFillsTheScreen() {
        launchGame()
        val info = createDeviceInfo()
        // launchGame must run first so the store exists and holds device_id, and a second
        // createDeviceInfo gives the same id.
        assertEquals(KeyValueStore.instance()!!.getString("device_id"), info.deviceId)
        assertEquals(info.deviceId, createDeviceInfo().deviceId)
        assertEquals(setOf("did", "pkgv"), info.toJsonObject().keys)
        // ss is filled after creation, so the test polls with waitFor before reading the full
        // form.
        waitFor { info.ss != null }
        val full = info.toJsonElement().jsonObject
        assertEquals(JsonPrimitive("android"), full["os"])
        assertEquals(JsonPrimitive(info.deviceName), full["dn"])
        assertNotNull(info.net)
    }
}
