/*
 * Wraps Napier with a fixed tag per class: debug lines either eager or lazy, and info and error
 * lines lazy.
 */
package com.ralnotra.sdk.common.logger

import io.github.aakira.napier.Napier
import kotlin.reflect.KClass

/** Logs under the class's simple name. */
class Logger2(type: KClass<*>) {
    /**
     * simpleName is null for anonymous classes, hence the fallback tag.
     */
    val tag: String = type.simpleName ?: "Flow998"

    fun log(msg: String) = Napier.d(msg, tag = tag)

    fun info(msg: () -> String) = Napier.i(tag = tag, message = msg)

    fun error(msg: () -> String) = Napier.e(tag = tag, message = msg)
}

/** The message is built only when the line is logged. */
fun Logger2.log(msg: () -> String) = Napier.d(tag = tag, message = msg)
