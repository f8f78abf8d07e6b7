/*
 * Builds an email bug report whose plain-text body holds the user's description, the app version,
 * the log path and the last lines of the PersistentLogger file. createEmailChooserIntent starts
 * from the ACTION_SEND intent that createIntent builds. It keeps only handlers whose package also
 * answers a mailto: SENDTO query, and falls back to a bare mailto: intent when none match.
 * readLogTail turns a missing, empty or unreadable log into a short placeholder text instead of
 * failing.
 */
package de.gartevio.iotimelord.diagnostics

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BugReportSender {

    private const val recipient = "bugreport@mail.example"
    /**
     * Caps the trailing log lines placed in the body; the same number is printed in the LOG START
     * marker.
     */
    private const val maxLogLinesInBody = 2000

    fun createEmailChooserIntent(
        context: Context,
        whatHappened: String,
        whenHappened: String
    ): Intent {
        val baseIntent = createIntent(
            context = context,
            whatHappened = whatHappened,
            whenHappened = whenHappened
        )

        val packageManager = context.packageManager
        val mailtoIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        // Answering mailto: is the test for a mail app, because a text/plain ACTION_SEND also
        // matches messengers and other apps.
        val mailtoCandidates = packageManager.queryIntentActivities(mailtoIntent, 0)
        val mailPackageNames = mailtoCandidates
            .mapNotNull { it.activityInfo?.packageName }
            .toSet()

        val directEmailIntents = packageManager.queryIntentActivities(baseIntent, 0)
            .mapNotNull { resolved ->
                val activityInfo = resolved.activityInfo ?: return@mapNotNull null
                if (activityInfo.packageName !in mailPackageNames) {
                    return@mapNotNull null
                }
                // Each copy keeps all extras of the base intent but is pinned to one activity, so
                // the entry opens that mail app directly.
                Intent(baseIntent).setClassName(activityInfo.packageName, activityInfo.name)
            }
            .distinctBy { "${it.component?.packageName}/${it.component?.className}" }

        if (directEmailIntents.isNotEmpty()) {
            // With three matches, the first becomes the chooser target and the other two go into
            // EXTRA_INITIAL_INTENTS, so all three are listed.
            val chooser = Intent.createChooser(directEmailIntents.first(), "Fehlerbericht senden")
            if (directEmailIntents.size > 1) {
                chooser.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    directEmailIntents.drop(1).toTypedArray<Parcelable>()
                )
            }
            return chooser
        }

        val mailOnlyIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
            putExtra(Intent.EXTRA_SUBJECT, "IO-Timelord Bug Report")
            // Only the finished body is reused; recipient and subject are set again because this
            // is a new intent.
            putExtra(Intent.EXTRA_TEXT, baseIntent.getStringExtra(Intent.EXTRA_TEXT))
        }

        return Intent.createChooser(mailOnlyIntent, "Fehlerbericht senden")
    }

    fun createIntent(
        context: Context,
        whatHappened: String,
        whenHappened: String
    ): Intent {
        val createdAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val logPath = PersistentLogger.getLogPath(context)
        val logFile = File(logPath)
        // A failed package lookup and a null versionName both yield "unknown".
        val appVersion = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
        }.getOrDefault("unknown")

        val logBlock = readLogTail(logFile, maxLogLinesInBody)
        val body = buildString {
            appendLine("Fehlerbericht aus IO-Timelord")
            appendLine()
            appendLine("Was ist passiert:")
            appendLine(whatHappened)
            appendLine()
            appendLine("Wann ist es passiert:")
            appendLine(whenHappened)
            appendLine()
            appendLine("Erstellt am:")
            appendLine(createdAt)
            appendLine()
            appendLine("App-Version:")
            appendLine(appVersion)
            appendLine()
            appendLine("Log-Datei:")
            appendLine(logPath)
            appendLine()
            appendLine("----- LOG START (max. $maxLogLinesInBody Zeilen) -----")
            appendLine("Hinweis: Manche Mail-Apps zeigen diesen Block eingeklappt/gekürzt an.")
            appendLine(logBlock)
            appendLine("----- LOG END -----")
        }

        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
            putExtra(Intent.EXTRA_SUBJECT, "IO-Timelord Bug Report")
            putExtra(Intent.EXTRA_TEXT, body)
        }
    }

    private fun readLogTail(logFile: File, maxLines: Int): String {
        if (!logFile.exists()) return "(Keine Log-Datei gefunden)"

        // Any exception while reading is caught and its message goes into the body, so building
        // the report does not fail here.
        return runCatching {
            val allLines = logFile.useLines { sequence -> sequence.toList() }
            val selection = if (allLines.size > maxLines) allLines.takeLast(maxLines) else allLines
            if (selection.isEmpty()) "(Log-Datei ist leer)" else selection.joinToString("\n")
        }.getOrElse { error ->
            "(Log konnte nicht gelesen werden: ${error.message})"
        }
    }
}
