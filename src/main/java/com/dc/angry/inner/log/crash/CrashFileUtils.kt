package com.dc.angry.inner.log.crash

import com.dc.angry.utils.common.AppUtils
import com.dc.angry.utils.common.CachePathUtils
import com.dc.angry.utils.common.ProcessUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Locale

/**
 * Names, lists and writes the crash log files in the crash log directory. A crash log is named
 * "<prefix>_<time>_<app version>__<process>.<kind>.xcrash", kind being java, native or anr; a
 * ".trace.xcrash" file is an ANR trace that is still being written.
 */
object CrashFileUtils {
    const val SUFFIX = ".xcrash"
    const val JAVA = "java"
    const val NATIVE = "native"
    const val ANR = "anr"

    /**
     * The finished crash logs (java, native and anr) in the crash log directory; null when the
     * directory cannot be listed.
     */
    @JvmStatic
    val crashFiles: Array<File>?
        get() = listCrashFiles(CachePathUtils.getCrashLogDirPath(), JAVA, NATIVE, ANR)

    /**
     * Appends "title:\ncontent\n\n" to the file. Failures are ignored.
     */
    @JvmStatic
    fun appendSection(path: String, title: String, content: String?) {
        write(File(path), "$title:\n$content\n\n", true)
    }

    /**
     * A new, not yet created crash log file of the given kind in dir.
     */
    @JvmStatic
    fun newCrashFile(dir: String, kind: String): File {
        val name = String.format(
            Locale.US, "%s_%020d_%s__%s.%s%s", SystemInfo.getDefaultPrefix(),
            System.currentTimeMillis() * 1000, AppUtils.getAppVersionName(),
            ProcessUtils.getCurrentProcessName(), kind, SUFFIX
        )
        return File(dir, name)
    }

    /**
     * Files in dir named with the crash prefix and one of the kinds.
     */
    @JvmStatic
    fun listCrashFiles(dir: String, vararg kinds: String): Array<File>? {
        return File(dir).listFiles { _, name ->
            name.startsWith(SystemInfo.getDefaultPrefix()) && kinds.any { name.endsWith(".$it$SUFFIX") }
        }
    }

    @JvmStatic
    fun write(file: File, content: String, append: Boolean): Boolean {
        file.parentFile?.let { if (!it.exists()) it.mkdirs() }
        return try {
            OutputStreamWriter(FileOutputStream(file, append), Charsets.UTF_8).use { it.write(content) }
            true
        } catch (e: IOException) {
            false
        }
    }
}
