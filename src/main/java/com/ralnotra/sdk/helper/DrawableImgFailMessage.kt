/*
 * Builds the log text "getDrawableImg fail," plus the drawable name, only when invoked as a
 * message supplier.
 */
package com.ralnotra.sdk.helper

import com.ralnotra.sdk.MessageBuilder

class DrawableImgFailMessage(private val drawableName: String) : () -> String {
    override fun invoke(): String = MessageBuilder.start("getDrawableImg fail,").append(drawableName).toString()
}
