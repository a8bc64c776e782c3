/*
 * Loads the native library named by LibraryInfo through ReLinker, using the current activity as
 * context, and declares the JNI entry points bound to it. init must have succeeded before any
 * external function is called. A missing activity or a load failure is reported rather than
 * thrown.
 */
package com.ralnotra.sdk

import android.content.Context
import com.ralnotra.sdk.business.AppConfigLoader
import com.ralnotra.sdk.business.showDialog
import com.ralnotra.sdk.business.LangText
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.LibraryInfo
import com.getkeepsafe.relinker.ReLinker

object N1 {
    fun init(){
        try {
            val activity = ActivityHolder.currentActivity()!!
            ReLinker.loadLibrary(activity, LibraryInfo.libraryName)
        } catch(e: Throwable) {
            ErrorReporter.report(e)
        }
    }

    external fun g(buffer: ByteArray)
    external fun b(raw: String): String
    external fun c(api: String, request: String): String
    external fun f(name: String): String
    external fun a(context: Context, raw: String): String
    external fun d(raw: String): Array<String>
    external fun e(): Int
    /**
     * Shows the localized download prompt. JvmStatic exposes it as a static method to Java
     * callers.
     */
    @JvmStatic fun downloadFromAppStore() {
        showDialog(AppConfigLoader.localizeText(LangText.UIDownloadFromAppStore), true)
    }
}
