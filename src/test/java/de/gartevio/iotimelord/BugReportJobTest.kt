package de.gartevio.iotimelord

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.gartevio.iotimelord.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BugReportJobTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun openDialog() {
        compose.waitFor { compose.activity.viewModelState().auth == AuthUiState.LoggedOut }
        compose.onNodeWithText("Fehler melden").performClick()
        compose.onNodeWithText("An Support senden").assertIsNotEnabled()
        compose.onNodeWithText("Was ist passiert?").performTextInput("Stempeln hängt")
        compose.onNodeWithText("An Support senden").assertIsEnabled()
    }

    @Test
    fun sendOpensMailChooserWithTextAndLogTail() {
        compose.onNodeWithText("An Support senden").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val body = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body, body.contains("Was ist passiert:\nStempeln hängt\n"))
        assertTrue(body, body.contains("| LIFECYCLE | MainActivity.onCreate |"))
    }

    @Test
    fun withoutMailAppTellsSo() {
        shadowOf(compose.activity.application).checkActivities(true)
        compose.onNodeWithText("An Support senden").performClick()
        compose.waitForText("Keine E-Mail-App gefunden. Bitte E-Mail-App installieren.")
    }
}
