/*
 * Fetches the timeclock summary with a bearer token and turns every outcome into a SummaryResult
 * carrying a German user-facing message. The response body is read once and logged in shortened
 * form, then the HTTP status picks the branch. Only the 200 and 503 branches parse the body with
 * parseSummaryPayload. Exceptions are turned into Error results instead of being thrown to the
 * caller.
 */
package de.gartevio.iotimelord.data

import android.util.Log

import de.gartevio.iotimelord.diagnostics.PersistentLogger

import java.io.IOException

import okhttp3.Request

internal suspend fun TimeclockApi.summaryRequest(
    cfg: AppConfig,
    accessToken: String
): SummaryResult {
    val url = "${cfg.apiBase.trimEnd('/')}/api/mobile/timeclock/summary"
    Log.d(tag, "GET $url")
    PersistentLogger.info("API", "summary_request_start", mapOf("url" to url), null)

    val request = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $accessToken")
        .header("Accept", "application/json, text/plain, */*")
        .get()
        .build()

    return try {
        // execute blocks the calling thread, and use closes the response on every branch,
        // including when one throws.
        client.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            Log.d(tag, "GET /summary -> HTTP ${resp.code}; body=${body.take(400)}")
            PersistentLogger.info(
                "API",
                "summary_response",
                mapOf(
                    "status" to resp.code,
                    "bodySample" to body.take(180)
                ),
                null
            )

            when (resp.code) {
                200 -> {
                    val payload = parseSummaryPayload(body)
                    when {
                        payload == null -> {
                            SummaryResult.Error("Die Übersicht konnte nicht verarbeitet werden.")
                        }

                        // The comparison with false is needed because available is nullable, and a
                        // null value is treated as available.
                        payload.available == false -> {
                            SummaryResult.Unavailable(
                                payload.message ?: "Die Übersicht ist aktuell nicht verfügbar."
                            )
                        }

                        // A parsed payload with none of these three sections is an error, not an
                        // Available result.
                        payload.day == null && payload.week == null && payload.status == null -> {
                            Log.w(tag, "Summary payload enthält keine day/week/status Daten.")
                            SummaryResult.Error("Die Übersicht enthält aktuell keine nutzbaren Daten.")
                        }

                        else -> SummaryResult.Available(payload)
                    }
                }

                401, 403 -> {
                    SummaryResult.Unauthorized("Deine Sitzung ist abgelaufen. Bitte melde dich neu an.")
                }

                503 -> {
                    val payload = parseSummaryPayload(body)
                    // A non-blank reason is joined to the message, so "Wartung" and "Backup" give
                    // "Wartung | Backup". If both are absent or the joined text is blank, the
                    // default message is used.
                    val message = listOfNotNull(
                        payload?.message,
                        payload?.reason?.takeIf { it.isNotBlank() }
                    ).joinToString(" | ").ifBlank { "Die Übersicht ist aktuell nicht verfügbar." }
                    SummaryResult.Unavailable(message)
                }

                in 300..399 -> {
                    SummaryResult.Error("Die Übersicht konnte derzeit nicht geladen werden.")
                }

                else -> {
                    SummaryResult.Error("Die Übersicht konnte derzeit nicht geladen werden.")
                }
            }
        }
    } catch (e: IOException) {
        // This catch sits before the general Exception catch, so connection and timeout failures
        // get the connection message.
        PersistentLogger.warn("API", "summary_network_error", mapOf("message" to e.message), null)
        SummaryResult.Error("Keine Verbindung. Bitte Internet prüfen.")
    } catch (e: Exception) {
        Log.e(tag, "Unexpected summary error", e)
        PersistentLogger.error("API", "summary_unexpected_error", mapOf("message" to e.message), e, null)
        SummaryResult.Error("Die Übersicht konnte nicht geladen werden.")
    }
}
