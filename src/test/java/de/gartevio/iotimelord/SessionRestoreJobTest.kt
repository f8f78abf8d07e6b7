package de.gartevio.iotimelord

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ActivityScenario
import de.gartevio.iotimelord.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRestoreJobTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val provider get() = standIns.backend.provider

    @Before
    fun logInAndQuit() {
        // Access tokens this short-lived are refreshed at every use.
        provider.accessTokenSeconds = 30
        compose.login()
        compose.waitForText("Eingeloggt ✅")
        compose.activityRule.scenario.close()
    }

    private var restarted: ActivityScenario<MainActivity>? = null

    /** Closed like the rule's own activity, else its view model's work would go on in the next test. */
    @After
    fun quit() {
        restarted?.close()
    }

    /** A new start of the app, with its own MainViewModel, once the stored session is checked. */
    private fun restart(): UiState {
        var activity: MainActivity? = null
        restarted = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitFor { activity!!.viewModelState().let { it.auth != AuthUiState.Checking && it.summary != SummaryUiState.Loading } }
        return activity!!.viewModelState()
    }

    @Test
    fun validSessionIsRestored() {
        val state = restart()
        assertEquals(AuthUiState.LoggedIn, state.auth)
        compose.waitForText("Ist: 0:00 · Soll: 8:00", substring = true)
    }

    @Test
    fun rejectedRefreshTokenLogsOut() {
        provider.endSessions()
        assertEquals(AuthUiState.LoggedOut, restart().auth)
        compose.waitForText("Sitzung abgelaufen. Bitte neu anmelden.")
    }

    @Test
    fun unreachableProviderKeepsTheSession() {
        provider.unavailable = true
        val state = restart()
        assertEquals(AuthUiState.LoggedIn, state.auth)
        assertEquals(SummaryUiState.Error("Anmeldung ist derzeit nicht verfügbar. Bitte später erneut versuchen."), state.summary)
    }
}
