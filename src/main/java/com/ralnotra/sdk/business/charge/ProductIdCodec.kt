/*
 * Converts product ids both ways through TextDecoder. encode normalizes an id before it is sent,
 * and decode reverses that.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.common.util.TextDecoder

/** Product ids travel between the game and the SDK in TextDecoder's encoding. */
object ProductIdCodec {
    fun encode(productId: String): String = TextDecoder.normalize(productId)

    /** The game's id for an encoded one; an id not in that encoding is kept as it is. */
    fun decode(productId: String): String = TextDecoder.decode(productId) ?: productId
}
