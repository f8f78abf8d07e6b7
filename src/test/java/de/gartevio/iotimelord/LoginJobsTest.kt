package de.gartevio.iotimelord

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import de.gartevio.iotimelord.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun loginShowsHomeWithSummary() {
        compose.login()
        compose.waitForText("Eingeloggt ✅")
        compose.waitForText("Ist: 0:00 · Soll: 8:00", substring = true)
        assertEquals(AuthUiState.LoggedIn, compose.activity.viewModelState().auth)
    }

    @Test
    fun refusedOrCancelledLoginStaysOnLogin() {
        standIns.backend.provider.denyAuthorization = true
        compose.login()
        compose.waitForText("Anmeldung fehlgeschlagen. Bitte erneut versuchen.")
        assertEquals(AuthUiState.LoggedOut, compose.activity.viewModelState().auth)

        standIns.backend.provider.denyAuthorization = false
        compose.login(cancel = true)
        compose.waitFor { compose.activity.viewModelState().message == "Anmeldung fehlgeschlagen. Bitte erneut versuchen." }
        assertEquals(AuthUiState.LoggedOut, compose.activity.viewModelState().auth)
    }

    @Test
    fun settingsSaveLogsOutAndItsRedirectIsChecked() {
        compose.waitFor { compose.activity.viewModelState().auth == AuthUiState.LoggedOut }
        compose.onNodeWithText("Einstellungen").performClick()
        compose.onNodeWithText("Redirect URI").performTextReplacement("https://login-redirect.example/oauth2redirect/")
        compose.onNodeWithText("Speichern").performClick()
        compose.waitForText("Einstellungen gespeichert – bitte neu einloggen.")
        compose.onNodeWithText("Einloggen").performClick()
        compose.waitForText("OIDC Discovery fehlgeschlagen: Login-Konfiguration ist ungültig. Bitte Einstellungen prüfen.")

        compose.onNodeWithText("Einstellungen").performClick()
        compose.onNodeWithText("Standard").performClick()
        compose.waitForText("Defaults wiederhergestellt – bitte neu einloggen.")
        assertEquals("https://login-redirect.example/oauth2redirect", compose.activity.viewModelState().config.redirectUri)
    }
}
