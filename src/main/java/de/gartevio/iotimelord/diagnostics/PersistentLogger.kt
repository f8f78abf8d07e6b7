/*
 * Appends one pipe-separated text line per event to a log file in app storage; info, warn and
 * error all pass through write. init stores the application context once and logs device details.
 * Before init, a call is written only if it passes a context. One lock guards the shared date
 * formatter, rotation and appending. A full file is renamed to a single backup.
 */
package de.gartevio.iotimelord.diagnostics

import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PersistentLogger {

    // 2 MB Logdatei
    private const val MAX_BYTES = 2L * 1024L * 1024L
    private const val LOG_FOLDER = "diagnostics"
    private const val LOG_FILE_NAME = "io-timelord-debug.log"

    /**
     * init takes this lock and then calls info, which takes it again; JVM monitors are reentrant,
     * so this does not deadlock.
     */
    private val lock = Any()
    private val tsFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var initialized = false

    fun init(context: Context) {
        // This check skips locking after setup; because the flag is volatile, other threads see
        // that init has finished.
        if (initialized) return
        synchronized(lock) {
            if (initialized) return
            appContext = context.applicationContext
            initialized = true

            info(
                tag = "APP",
                event = "logger_init",
                data = mapOf(
                    "path" to getLogFile(context).absolutePath,
                    "android" to Build.VERSION.RELEASE,
                    "sdk" to Build.VERSION.SDK_INT,
                    "model" to "${Build.MANUFACTURER} ${Build.MODEL}"
                ),
                context = context
            )
        }
    }

    fun info(
        tag: String,
        event: String,
        data: Map<String, Any?> = emptyMap(),
        context: Context? = null
    ) {
        write(
            level = "INFO",
            tag = tag,
            event = event,
            details = data,
            error = null,
            context = context
        )
    }

    fun warn(
        tag: String,
        event: String,
        data: Map<String, Any?> = emptyMap(),
        context: Context? = null
    ) {
        write(
            level = "WARN",
            tag = tag,
            event = event,
            details = data,
            error = null,
            context = context
        )
    }

    fun error(
        tag: String,
        event: String,
        data: Map<String, Any?> = emptyMap(),
        throwable: Throwable? = null,
        context: Context? = null
    ) {
        write(
            level = "ERROR",
            tag = tag,
            event = event,
            details = data,
            error = throwable,
            context = context
        )
    }

    fun getLogPath(context: Context): String {
        return getLogFile(context).absolutePath
    }

    private fun write(
        level: String,
        tag: String,
        event: String,
        details: Map<String, Any?>,
        error: Throwable?,
        context: Context?
    ) {
        // A context passed in the call wins over the stored one; with neither, the event is
        // dropped silently.
        val ctx = context ?: appContext ?: return
        val file = getLogFile(ctx)

        // SimpleDateFormat is not thread-safe
        val timestamp = synchronized(lock) { tsFormat.format(Date()) }
        // Newlines in values and exception messages become spaces so each event stays on one line,
        // e.g. "ts | WARN | NET | timeout | host=a; retries=3 | ex=IOException: reset".
        val detailText = details.entries.joinToString(separator = "; ") { (key, value) ->
            "$key=${value?.toString()?.replace("\n", " ") ?: "null"}"
        }
        val errorText = if (error != null) {
            " | ex=${error::class.java.simpleName}: ${error.message?.replace("\n", " ") ?: "no-message"}"
        } else {
            ""
        }

        val line = "$timestamp | $level | $tag | $event | $detailText$errorText\n"

        // Rotation and append share one lock, so no thread appends while another renames the file.
        synchronized(lock) {
            // Write failures are ignored
            try {
                rotateIfNeeded(file)
                FileWriter(file, true).use { writer ->
                    writer.append(line)
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun getLogFile(context: Context): File {
        // App-specific external storage is used when available, otherwise internal storage; the
        // folder is created on demand at every call.
        val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
        val folder = File(baseDir, LOG_FOLDER)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return File(folder, LOG_FILE_NAME)
    }

    private fun rotateIfNeeded(file: File) {
        if (!file.exists()) return
        // Once the file reaches 2,097,152 bytes, it is rotated before the next line is written, so
        // that line starts a fresh file.
        if (file.length() < MAX_BYTES) return

        // For io-timelord-debug.log the backup is io-timelord-debug-prev.log; any older backup is
        // deleted first so the rename has a free target.
        val backup = File(file.parentFile, file.nameWithoutExtension + "-prev.log")
        if (backup.exists()) {
            backup.delete()
        }
        file.renameTo(backup)
    }
}
