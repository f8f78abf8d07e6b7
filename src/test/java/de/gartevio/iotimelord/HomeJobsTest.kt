package de.gartevio.iotimelord

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import de.gartevio.iotimelord.stubs.StandIns
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A phone's height, so that the snackbar at the bottom doesn't cover the buttons.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val timeclock get() = standIns.backend.timeclock

    @Before
    fun logIn() {
        compose.login()
        compose.waitForText("Ist: 0:00 · Soll: 8:00", substring = true)
    }

    @Test
    fun summaryShowsFiguresAndTellsUnavailableFromError() {
        compose.click("Einstempeln")
        compose.waitForText("Läuft seit", substring = true)
        timeclock.advance(Duration.ofMinutes(90))
        compose.click("Aktualisieren")
        compose.waitForText("Ist: 0:00 · Soll: 8:00 · mit laufender Zeit: 1:30")
        compose.waitForText("Ist: 0:00 · Soll: 40:00 · mit laufender Zeit: 1:30")
        compose.waitForText("Stand: ", substring = true)

        timeclock.setUnavailable("Wartung", "Update")
        compose.click("Aktualisieren")
        compose.waitForText("Nicht verfügbar: Wartung | Update")

        timeclock.setUnavailable(null)
        timeclock.setNoSummary(true)
        compose.click("Aktualisieren")
        compose.waitForText("Fehler: Die Übersicht konnte nicht verarbeitet werden.")
    }

    @Test
    fun clockInAndOutEachOnceOnly() {
        compose.click("Einstempeln")
        compose.waitForText("Gestartet ⏱️")
        compose.click("Einstempeln")
        compose.waitForText("Läuft bereits")
        timeclock.advance(Duration.ofMinutes(30))
        compose.click("Ausstempeln")
        compose.waitForText("Gestoppt 🧾")
        compose.waitForText("Ist: 0:30 · Soll: 8:00 · mit laufender Zeit: 0:30")
        compose.click("Ausstempeln")
        compose.waitForText("War bereits gestoppt")
    }

    @Test
    fun celebratesTheReachedDailyTarget() {
        timeclock.dailyTargetMinutes = 60
        compose.click("Einstempeln")
        compose.waitForText("Läuft seit", substring = true)
        timeclock.advance(Duration.ofMinutes(59))
        compose.click("Aktualisieren")
        compose.waitForText("mit laufender Zeit: 0:59", substring = true)
        compose.onNodeWithText("Tagesziel erreicht 🎉").assertDoesNotExist()
        timeclock.advance(Duration.ofMinutes(1))
        compose.click("Aktualisieren")
        compose.waitForText("Tagesziel erreicht 🎉")
    }

    @Test
    fun logoutReturnsToLogin() {
        compose.click("Ausloggen")
        compose.waitForText("Ausgeloggt")
        compose.waitForText("Einloggen")
        assertEquals(AuthUiState.LoggedOut, compose.activity.viewModelState().auth)
    }

    @Test
    fun summaryRefreshesOnReturnToForegroundAndEveryTwoMinutes() {
        compose.click("Einstempeln")
        compose.waitForText("Läuft seit", substring = true)
        timeclock.advance(Duration.ofMinutes(5))
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Ist: 0:00 · Soll: 8:00 · mit laufender Zeit: 0:05")

        timeclock.advance(Duration.ofMinutes(5))
        compose.mainClock.advanceTimeBy(120_000)
        compose.waitForText("Ist: 0:00 · Soll: 8:00 · mit laufender Zeit: 0:10")
    }

    @Test
    fun endedSessionLogsOut() {
        standIns.backend.provider.endSessions()
        compose.click("Aktualisieren")
        compose.waitForText("Deine Sitzung ist abgelaufen. Bitte melde dich neu an.")
        assertEquals(AuthUiState.LoggedOut, compose.activity.viewModelState().auth)
    }
}
