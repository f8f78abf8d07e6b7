package de.gartevio.iotimelord

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import de.gartevio.iotimelord.stubs.BrowserStub
import org.robolectric.Shadows.shadowOf

/** The activity's MainViewModel, the one MainNavigation shows. */
fun MainActivity.viewModel(): MainViewModel = ViewModelProvider(this)[MainViewModel::class.java]

fun MainActivity.viewModelState(): UiState = viewModel().state.value

typealias MainRule = AndroidComposeTestRule<*, MainActivity>

/** Waits, running what other threads posted to the main thread, until the condition holds. */
fun MainRule.waitFor(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    waitUntil(timeoutMillis) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
}

/** Waits until a node shows this text (or contains it, with substring). */
fun MainRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Logs in through the login button, the stand-in browser and the stand-in provider. */
fun MainRule.login(activity: MainActivity = this.activity, cancel: Boolean = false) {
    waitFor { activity.viewModelState().auth == AuthUiState.LoggedOut }
    onNodeWithText("Einloggen").performClick()
    waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
    BrowserStub.completeLogin(activity, cancel)
}

/** Clicks the home screen's button with this text, scrolled into view. */
fun MainRule.click(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
}
