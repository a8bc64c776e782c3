// Stand-in for the game's asset unpacker: extracts the named zip from the app's assets into its
// files folder; does nothing when the asset is absent.
package com.example.utils

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.util.zip.ZipInputStream

object UnzipAssets {
    @JvmStatic
    fun releaseData(context: Context, name: String) {
        val input = try {
            context.assets.open(name)
        } catch (e: FileNotFoundException) {
            return
        }
        ZipInputStream(input).use { zip ->
            val root = context.filesDir.canonicalFile
            while (true) {
                val entry = zip.nextEntry ?: break
                val target = File(root, entry.name).canonicalFile
                if (!target.path.startsWith(root.path)) continue
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    target.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }
}
