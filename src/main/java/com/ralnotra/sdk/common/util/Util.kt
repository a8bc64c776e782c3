/*
 * Small stateless helpers: bundle values read as text, decimals formatted with a US point, text
 * converted to and from unpadded URL-safe Base64, random alphanumeric names, and wrapped
 * exceptions.
 */
package com.ralnotra.sdk.common.util

import android.os.Bundle
import java.util.Base64
import java.util.Locale
import kotlin.random.Random

object BundleUtil {
    /** The value under key as text; "" when missing (manifest numbers come as numbers). */
    fun getString(bundle: Bundle?, key: String): String = bundle?.get(key)?.toString() ?: ""

    /**
     * Locale.US keeps the dot, so (2.5, 2) gives "2.50" even on a device set to a comma locale.
     */
    fun formatDecimal(value: Double, digits: Int): String = String.format(Locale.US, "%.${digits}f", value)
}

object CipherUtil {
    /** Hands the stored bytes on as they are: no decoder is part of this build. */
    fun decode(appKey: String, data: String): ByteArray = data.encodeToByteArray()
}

/**
 * The text encoding of values exchanged with the API server: URL-safe Base64 of the UTF-8 bytes,
 * without padding.
 */
object TextDecoder {
    /**
     * For example, "hi" becomes "aGk", with the trailing "=" dropped.
     */
    fun normalize(s: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(s.encodeToByteArray())

    /** The inverse of normalize; null when s is not in that encoding. */
    fun decode(s: String): String? = try {
        // The URL decoder accepts the unpadded form; bytes that are not valid UTF-8 become
        // replacement characters instead of failing.
        Base64.getUrlDecoder().decode(s).decodeToString()
    } catch (e: IllegalArgumentException) {
        null
    }

    fun nowMillis(): Long = System.currentTimeMillis()
}

object BrandNameFormatter {
    private const val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    fun capitalize(s: String): String = s.replaceFirstChar { it.titlecase(Locale.US) }

    /** length random letters and digits. */
    fun random(length: Int): String = String(CharArray(length) { chars[Random.nextInt(chars.length)] })
}

object ExceptionUtil {
    /**
     * e stays reachable as the cause.
     */
    fun wrap(e: Throwable, msg: String): Throwable = Exception(msg, e)
}
