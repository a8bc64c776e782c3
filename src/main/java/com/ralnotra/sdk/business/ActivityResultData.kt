/*
 * Bundles the request code, result code and optional Intent of one activity result, so they can be
 * passed and logged as one value.
 */
package com.ralnotra.sdk.business

import android.content.Intent

data class ActivityResultData constructor(
    val requestCode: Int,
    val resultCode: Int,
    val data: Intent?
) {
    override fun toString(): String {
        return "OnActivityResultData(reqCode=$requestCode, respCode=$resultCode, intent=$data)"
    }
}
