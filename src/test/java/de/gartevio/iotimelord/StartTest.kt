package de.gartevio.iotimelord

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import de.gartevio.iotimelord.diagnostics.PersistentLogger
import de.gartevio.iotimelord.stubs.StandIns
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startWithoutSessionShowsLoginAndLogsTheStart() {
        compose.waitUntil(10_000) { compose.activity.viewModelState().auth == AuthUiState.LoggedOut }
        compose.onNodeWithText("Einloggen").assertIsEnabled()
        val log = File(PersistentLogger.getLogPath(compose.activity)).readText()
        assertTrue(log, log.contains("| APP | logger_init |") && log.contains("| LIFECYCLE | MainActivity.onCreate |"))
    }
}
