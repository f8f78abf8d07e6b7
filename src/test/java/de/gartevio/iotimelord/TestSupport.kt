package de.gartevio.iotimelord

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider

/** The activity's MainViewModel, the one MainNavigation shows. */
fun MainActivity.viewModel(): MainViewModel = ViewModelProvider(this)[MainViewModel::class.java]

fun MainActivity.viewModelState(): UiState = viewModel().state.value

typealias MainRule = AndroidComposeTestRule<*, MainActivity>

/** Waits until a node shows this text (or contains it, with substring). */
fun MainRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}
