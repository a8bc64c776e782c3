/*
 * Chains text into one StringBuilder: start seeds it, append adds any value's string form (null as
 * "null"), and toString returns it.
 */
package com.ralnotra.sdk

/** Builds a log message piece by piece. */
class MessageBuilder private constructor(private val sb: StringBuilder) {
    companion object {
        fun start(s: String): MessageBuilder = MessageBuilder(StringBuilder(s))
    }

    fun append(value: Any?): MessageBuilder = apply { sb.append(value) }

    override fun toString(): String = sb.toString()
}
