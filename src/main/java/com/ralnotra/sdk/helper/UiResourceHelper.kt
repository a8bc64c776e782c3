/*
 * Looks up the app's string resources by name and converts density-independent pixels to pixels.
 */
package com.ralnotra.sdk.helper

import android.content.Context

object UiResourceHelper {
    /** The app's string resource named key, or null when there is none. */
    fun getStringOrNull(context: Context, key: String): String? {
        // getIdentifier returns 0 when no string resource has that name.
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }

    /** The string resource named key, or key itself when there is none. */
    fun getResText(context: Context, key: String): String = getStringOrNull(context, key) ?: key

    /**
     * Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which becomes 5.
     */
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
