/*
 * Product price entry that stores an encoded product id and serializes as a four-field JSON
 * object; the companion turns a list of entries into a single JSON array string.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.business.charge.ProductIdCodec
import com.ralnotra.sdk.common.util.JsonSerializable
import com.ralnotra.sdk.common.util.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

public class Flow998_DataChargeProduct(
    productId: String,
    public val money: String,
    public val num: String,
    public val currency: String
): JsonSerializable {

    /**
     * Encoding happens once at construction, so every JSON output carries the encoded id, never
     * the raw one.
     */
    public val productId: String = ProductIdCodec.encode(productId)

    override fun toJsonElement(): JsonElement = JsonObject(
        mapOf(
            "productId" to JsonPrimitive(productId),
            "money" to JsonPrimitive(money),
            "num" to JsonPrimitive(num),
            "currency" to JsonPrimitive(currency)
        )
    )

    override fun toString(): String = toJsonElement().toString()

    public companion object {
        // JvmStatic exposes encode as a static method for Java callers, and the JSON array is
        // returned as text.
        @JvmStatic
        public fun encode(list: List<Flow998_DataChargeProduct>): String
                = JsonUtil.toJsonArray(list).toString()
    }

}
