// The app's start here (README, "Start"): launches MainActivity under Robolectric with the
// stand-ins, waits for its first screen, prints the texts on it and ends. Run by `mvn -B test
// -Pstart`; it is not one of the tests.
package de.gartevio.iotimelord.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import de.gartevio.iotimelord.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitUntil(20_000) {
            // The login button is enabled once the stored session (none) has been checked.
            compose.onAllNodesWithText("Einloggen").fetchSemanticsNodes().any { SemanticsProperties.Disabled !in it.config }
        }
        compose.waitForIdle()
        println("== IO-Timelord: first screen")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> printTexts(root) }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
        node.children.forEach { printTexts(it) }
    }
}
