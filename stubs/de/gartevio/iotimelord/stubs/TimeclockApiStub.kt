// Stand-in for the time-clock API (README, "Stand-ins"): a small working replacement behind
// StubBackend under https://intra.example/api/mobile/timeclock/. It accepts only access tokens
// that OidcProviderStub issued, records clock-in and clock-out instants, and computes the summary
// from them at request time against a daily and a weekly target. Runs can make it answer 503 or a
// body that is no summary, and move its clock on.
package de.gartevio.iotimelord.stubs

import de.gartevio.iotimelord.data.StatusBlock
import de.gartevio.iotimelord.data.SummaryBlock
import de.gartevio.iotimelord.data.SummaryResponse
import java.time.Clock
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class TimeclockApiStub(private val provider: OidcProviderStub) {
    private class Period(val start: Instant, var end: Instant? = null)

    private val periods = mutableListOf<Period>()
    private var clock: Clock = Clock.systemDefaultZone()
    private var unavailable: Pair<String, String>? = null
    private var noSummary = false

    var dailyTargetMinutes = 480
    var weeklyTargetMinutes = 2400

    @Synchronized fun reset() {
        periods.clear(); clock = Clock.systemDefaultZone(); unavailable = null; noSummary = false
        dailyTargetMinutes = 480; weeklyTargetMinutes = 2400
    }

    /** Lets time pass for the records, e.g. a running period grows by this much. */
    @Synchronized fun advance(duration: Duration) { clock = Clock.offset(clock, duration) }

    /** The summary answers 503 with this message and reason (null: answers again). */
    @Synchronized fun setUnavailable(message: String?, reason: String? = null) {
        unavailable = message?.let { it to reason.orEmpty() }
    }

    /** The summary answers 200 with a body that is no summary. */
    @Synchronized fun setNoSummary(on: Boolean) { noSummary = on }

    @Synchronized fun handle(request: RecordedRequest, path: String): MockResponse {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (token == null || !provider.isValidAccessToken(token)) return MockResponse().setResponseCode(401)
        val now = clock.instant()
        val running = periods.lastOrNull()?.takeIf { it.end == null }
        return when ("${request.method} ${path.removePrefix(BASE)}") {
            "POST start" -> if (running != null) status(409) else status(200).also { periods += Period(now) }
            "POST stop" -> if (running == null) status(409) else status(200).also { running.end = now }
            "GET summary" -> summary(now, running)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun summary(now: Instant, running: Period?): MockResponse {
        unavailable?.let { (message, reason) ->
            return json(503, buildJsonObject { put("available", false); put("message", message); put("reason", reason) }.toString())
        }
        if (noSummary) return json(200, "<html>Wartung</html>")
        val zone = clock.zone
        val today = now.atZone(zone).toLocalDate()
        val dayStart = today.atStartOfDay(zone).toInstant()
        val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(zone).toInstant()
        val runningSeconds = running?.let { Duration.between(it.start, now).seconds } ?: 0L
        val finishedToday = minutes(dayStart, now, finishedOnly = true)
        val response = SummaryResponse(
            day = block(finishedToday, minutes(dayStart, now, finishedOnly = false), dailyTargetMinutes),
            week = block(minutes(weekStart, now, true), minutes(weekStart, now, false), weeklyTargetMinutes),
            status = StatusBlock(
                running = running != null,
                runningDuration = hm(runningSeconds / 60),
                isBreak = running == null && finishedToday > 0,
                runningDurationSeconds = runningSeconds,
                runningSince = running?.let { DateTimeFormatter.ofPattern("HH:mm").withZone(zone).format(it.start) }
            ),
            available = true
        )
        return json(200, Json.encodeToString(response))
    }

    /** Minutes worked between from and to, a running period counted up to `to` unless finishedOnly. */
    private fun minutes(from: Instant, to: Instant, finishedOnly: Boolean): Int = periods
        .filter { !finishedOnly || it.end != null }
        .sumOf { p -> Duration.between(maxOf(p.start, from), minOf(p.end ?: to, to)).seconds.coerceAtLeast(0) }
        .div(60).toInt()

    private fun block(actual: Int, withRunning: Int, should: Int) = SummaryBlock(
        actual = hm(actual.toLong()),
        should = hm(should.toLong()),
        actualMinutes = actual,
        actualWithRunningMinutes = withRunning,
        actualWithRunning = hm(withRunning.toLong()),
        shouldMinutes = should
    )

    private fun hm(minutes: Long) = "%d:%02d".format(minutes / 60, minutes % 60)

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    private companion object {
        const val BASE = "/api/mobile/timeclock/"
    }
}
