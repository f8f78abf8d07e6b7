package de.gartevio.iotimelord.data

import android.util.Log
import de.gartevio.iotimelord.diagnostics.PersistentLogger
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client of the time-clock API under `<apiBase>/api/mobile/timeclock/`: the summary (its request
 * is in TimeclockApiSummary.kt), and clocking in (start) and out (stop). Every call blocks on the
 * network, so each runs on Dispatchers.IO.
 */
class TimeclockApi(internal val client: OkHttpClient) {

    internal val tag = "TimeclockApi"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Null when the body is no summary JSON.
     */
    internal fun parseSummaryPayload(body: String): SummaryResponse? =
        runCatching { json.decodeFromString<SummaryResponse>(body) }.getOrNull()

    suspend fun summary(cfg: AppConfig, accessToken: String): SummaryResult =
        withContext(Dispatchers.IO) { summaryRequest(cfg, accessToken) }

    suspend fun start(cfg: AppConfig, accessToken: String): ApiActionResult = action(cfg, accessToken, "start")

    suspend fun stop(cfg: AppConfig, accessToken: String): ApiActionResult = action(cfg, accessToken, "stop")

    private suspend fun action(cfg: AppConfig, accessToken: String, name: String): ApiActionResult =
        withContext(Dispatchers.IO) {
            val url = "${cfg.apiBase.trimEnd('/')}/api/mobile/timeclock/$name"
            Log.d(tag, "POST $url")
            PersistentLogger.info("API", "${name}_request_start", mapOf("url" to url), null)

            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $accessToken")
                .header("Accept", "application/json, text/plain, */*")
                .post(ByteArray(0).toRequestBody())
                .build()

            try {
                client.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    Log.d(tag, "POST /$name -> HTTP ${resp.code}; body=${body.take(400)}")
                    PersistentLogger.info(
                        "API",
                        "${name}_response",
                        mapOf("status" to resp.code, "bodySample" to body.take(180)),
                        null
                    )
                    when (resp.code) {
                        in 200..299 -> ApiActionResult.Success
                        401, 403 -> ApiActionResult.Unauthorized
                        409 -> ApiActionResult.Conflict
                        else -> ApiActionResult.Error("Serverfehler (HTTP ${resp.code}).")
                    }
                }
            } catch (e: IOException) {
                PersistentLogger.warn("API", "${name}_network_error", mapOf("message" to e.message), null)
                ApiActionResult.Error("Keine Verbindung. Bitte Internet prüfen.")
            }
        }
}
