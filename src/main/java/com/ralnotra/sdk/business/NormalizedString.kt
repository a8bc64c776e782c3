/*
 * Keeps a string together with its TextDecoder.normalize result, computed once when the object is
 * built.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.util.TextDecoder

class NormalizedString(val s: String) {
    val normalized: String = TextDecoder.normalize(s)
}
