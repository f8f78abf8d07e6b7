package de.gartevio.iotimelord

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.gartevio.iotimelord.diagnostics.PersistentLogger
import de.gartevio.iotimelord.stubs.StandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = RuntimeEnvironment.getApplication()

    /** Started, with the checks at init and on start done (else one could end while the test's runs). */
    @Before
    fun started() = compose.waitFor {
        compose.activity.viewModelState().auth == AuthUiState.LoggedOut &&
            File(PersistentLogger.getLogPath(app)).readLines().count { "| UPDATE | no_update |" in it } == 2
    }

    private fun check() {
        compose.onNodeWithText("Nach Updates suchen").performClick()
        compose.waitFor { !compose.activity.viewModelState().update.checking }
    }

    @Test
    fun newerVersionIsDownloadedAndInstalledOncePermitted() {
        standIns.backend.updates.offer(2, "2.0")
        check()
        compose.waitForText("Update: 2.0")
        compose.onNodeWithText("Laden & Installieren").performClick()
        compose.waitForText("Erneut versuchen")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Erneut versuchen").performClick()
        compose.waitFor { !compose.activity.viewModelState().update.inProgressDialogVisible }
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        compose.onNodeWithText("Update-Installation").assertDoesNotExist()
    }

    @Test
    fun laterHidesThePopupOfThatVersionAndIgnoreStoresIt() {
        standIns.backend.updates.offer(2, "2.0")
        check()
        compose.onNodeWithText("Später").performClick()
        check()
        compose.onNodeWithText("Update verfügbar").assertDoesNotExist()

        standIns.backend.updates.offer(3, "3.0")
        check()
        compose.onNodeWithText("Ignorieren").performClick()
        compose.onNodeWithText("Update verfügbar").assertDoesNotExist()
        assertEquals(3, compose.activity.viewModelState().update.ignoredVersionCode)
        assertEquals(3, app.getSharedPreferences("app_updates", Context.MODE_PRIVATE).getInt("ignored_version_code", -1))
    }

    @Test
    fun failedCheckIsReported() {
        standIns.backend.updates.available = false
        check()
        compose.waitForText("Update-Check fehlgeschlagen (HTTP 503).")
    }
}
