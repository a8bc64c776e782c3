/*
 * Holds purchase options and stores the caller's product id after passing it through
 * ProductIdCodec.decode.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.business.charge.ProductIdCodec

public class Flow998_ChargeOptions @JvmOverloads constructor(
    productId: String,
    public val ext: String? = null
) {

    public val productId: String = ProductIdCodec.decode(productId)

}
