/*
 * Entry activity that starts persistent logging, records its own creation, then shows
 * MainNavigation wrapped in IOTheme as the Compose content.
 */
package de.gartevio.iotimelord

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import de.gartevio.iotimelord.diagnostics.PersistentLogger

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PersistentLogger.init(applicationContext)
        // Logs only whether a saved state bundle exists, which tells a fresh start apart from a
        // recreation.
        PersistentLogger.info(
            tag = "LIFECYCLE",
            event = "MainActivity.onCreate",
            context = applicationContext,
            data = mapOf("savedInstanceState" to (savedInstanceState != null))
        )
        setContent { IOTheme { MainNavigation() } }
    }
}
