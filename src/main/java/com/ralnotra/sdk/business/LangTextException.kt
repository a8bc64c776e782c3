/*
 * Exception carrying a LangText; its message defaults to the constant's name.
 */
package com.ralnotra.sdk.business

class LangTextException constructor(
    val langText: LangText,
    msg: String = langText.name,
    e: Throwable? = null
) : Exception(msg, e)
