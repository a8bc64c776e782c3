/*
 * Charge result record that stores its product id encoded through ProductIdCodec and renders
 * itself as a flat JSON object of six fields, using the same JSON text for toString.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.business.charge.ProductIdCodec
import com.ralnotra.sdk.common.util.JsonSerializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

public class Flow998_DataCharge(
    public val orderSn: String,
    public val consume_ext: String,
    productId: String,
    public val productType: Int,
    public val is_effect: Boolean,
    public val expires: Long
): JsonSerializable {

    /**
     * The constructor argument is encoded here, so both the productId property and the JSON output
     * always hold the encoded form rather than the input.
     */
    public val productId: String = ProductIdCodec.encode(productId)

    override fun toJsonElement(): JsonElement = JsonObject(
        mapOf(
            "orderSn" to JsonPrimitive(orderSn),
            "consume_ext" to JsonPrimitive(consume_ext),
            "productId" to JsonPrimitive(productId),
            "productType" to JsonPrimitive(productType),
            "is_effect" to JsonPrimitive(is_effect),
            "expires" to JsonPrimitive(expires),
        )
    )

    /**
     * toString rebuilds the JSON object on each call instead of caching it.
     */
    override fun toString(): String = toJsonElement().toString()

}
