/*
 * Logs failures at error level under the tag "ErrorReporter" instead of throwing them, either from
 * a bare Throwable or from a tagged ErrorInfo.
 */
package com.ralnotra.sdk.common

import io.github.aakira.napier.Napier

/** A failure with a tag saying where it happened. */
class ErrorInfo(val tag: String, val msg: String, val cause: Throwable? = null)

/** Reports errors to the log instead of throwing them. */
object ErrorReporter {
    fun report(t: Throwable) {
        // A throwable without a message is logged by its toString, for example
        // "java.lang.NullPointerException".
        Napier.e(t.message ?: t.toString(), t, "ErrorReporter")
    }

    fun report(info: ErrorInfo) {
        Napier.e("${info.tag}: ${info.msg}", info.cause, "ErrorReporter")
    }
}
