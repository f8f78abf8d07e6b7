/*
 * Checks how TimeclockApi turns HTTP answers into results, using a local MockWebServer. Each step
 * queues one answer with answer(), then calls summary, start or stop with cfg, whose apiBase
 * points at that server, and compares the mapped result. takeRequest() then checks the method,
 * path and bearer header that reached the server. The unreachable config points at a server that
 * was started and shut down again, so its calls reach the connection-failure branch.
 */
package de.gartevio.iotimelord.data

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeclockApiTest {
    private val server = MockWebServer()
    private val api = TimeclockApi(OkHttpClient())
    private val cfg by lazy { AppConfig("https://login.example", server.url("/").toString(), "app", "openid", "https://r.example/cb") }

    @After
    fun stop() = server.shutdown()

    /** A config whose API nobody answers. */
    private val unreachable by lazy {
        // Starting and then shutting down leaves a URL whose port no longer accepts connections,
        // so a request fails before any HTTP answer arrives.
        val closed = MockWebServer().apply { start(); shutdown() }
        cfg.copy(apiBase = closed.url("/").toString())
    }

    /**
     * MockWebServer serves queued responses in order, one per request, so each answer() must come
     * before the call it feeds.
     */
    private fun answer(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun summaryResultDecidesWhatTheUserSees() = runBlocking {
        val day = """{"actual":"1:00","should":"8:00","actualMinutes":60,"actualWithRunningMinutes":75,"actualWithRunning":"1:15","shouldMinutes":480}"""
        // The unknown "extra" key must not break parsing, since the result is still Available.
        answer(200, """{"day":$day,"extra":1}""")
        val available = api.summary(cfg, "t") as SummaryResult.Available
        assertEquals(75, available.data.day?.actualWithRunningMinutes)
        val request = server.takeRequest()
        assertEquals("/api/mobile/timeclock/summary", request.path)
        assertEquals("Bearer t", request.getHeader("Authorization"))

        answer(200, """{"available":false,"message":"Gesperrt"}""")
        assertEquals(SummaryResult.Unavailable("Gesperrt"), api.summary(cfg, "t"))
        answer(200, """{"available":true}""")
        // A body marked available but without day or week blocks counts as an error, not as
        // Available.
        assertEquals(SummaryResult.Error("Die Übersicht enthält aktuell keine nutzbaren Daten."), api.summary(cfg, "t"))
        answer(200, "<html>")
        assertEquals(SummaryResult.Error("Die Übersicht konnte nicht verarbeitet werden."), api.summary(cfg, "t"))
        answer(503, """{"message":"Wartung","reason":"Update"}""")
        // On 503 the message and reason are joined with " | " into the Unavailable text.
        assertEquals(SummaryResult.Unavailable("Wartung | Update"), api.summary(cfg, "t"))
        answer(401)
        assertTrue(api.summary(cfg, "t") is SummaryResult.Unauthorized)
        answer(500)
        assertEquals(SummaryResult.Error("Die Übersicht konnte derzeit nicht geladen werden."), api.summary(cfg, "t"))
        // Nothing is queued here because the unreachable config never reaches the server.
        assertEquals(SummaryResult.Error("Keine Verbindung. Bitte Internet prüfen."), api.summary(unreachable, "t"))
    }

    @Test
    fun startAndStopMapTheAnswer() = runBlocking {
        answer(204)
        assertEquals(ApiActionResult.Success, api.start(cfg, "t"))
        val request = server.takeRequest()
        // Method and path are joined so that one assertion checks both.
        assertEquals("POST /api/mobile/timeclock/start", "${request.method} ${request.path}")
        answer(409)
        assertEquals(ApiActionResult.Conflict, api.stop(cfg, "t"))
        assertEquals("/api/mobile/timeclock/stop", server.takeRequest().path)
        answer(403)
        assertEquals(ApiActionResult.Unauthorized, api.start(cfg, "t"))
        answer(500)
        assertTrue(api.stop(cfg, "t") is ApiActionResult.Error)
        assertEquals(ApiActionResult.Error("Keine Verbindung. Bitte Internet prüfen."), api.start(unreachable, "t"))
    }
}
