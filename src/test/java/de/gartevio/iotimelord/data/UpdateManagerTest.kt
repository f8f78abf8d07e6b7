/*
 * Exercises UpdateManager against two backends. checkForUpdates goes through the stub update host
 * that the StandIns rule resets, while downloads are served by a local MockWebServer whose URL
 * update() puts into an UpdateInfo for version code 7. The APK is 100,000 bytes with a known
 * SHA-256, so each download can be checked against it. Installs run on Robolectric's shadow
 * application and package manager, whose recorded activity starts show which screen UpdateManager
 * opened. Within a test, the order matters: a file has to be downloaded before installing can do
 * anything but fail.
 */
package de.gartevio.iotimelord.data

import android.content.Intent
import android.provider.Settings
import de.gartevio.iotimelord.stubs.StandIns
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    /**
     * Before each test the rule resets the stub backend and sets the unknown-sources permission to
     * not granted, which the install test relies on.
     */
    @get:Rule val standIns = StandIns()

    private val app = RuntimeEnvironment.getApplication()
    private val manager = UpdateManager(app, OkHttpClient())
    private val server = MockWebServer()
    private val apk = ByteArray(100_000) { it.toByte() }
    /**
     * The hex SHA-256 of exactly these bytes, which a correct download must match.
     */
    private val apkSha256 = Buffer().write(apk).sha256().hex()

    @After
    fun stop() = server.shutdown()

    private fun update(sha256: String? = apkSha256) =
        UpdateInfo(7, "7.0", server.url("/app.apk").toString(), sha256, apk.size.toLong())

    @Test
    fun onlyAHigherVersionCodeIsAnUpdate() = runBlocking {
        // With no offer, the check succeeds with null; when the host is unavailable, it gives a
        // failure rather than null.
        assertNull(manager.checkForUpdates().getOrThrow())
        standIns.backend.updates.offer(2, "2.0")
        assertEquals("2.0", manager.checkForUpdates().getOrThrow()?.versionName)
        standIns.backend.updates.available = false
        assertTrue(manager.checkForUpdates().isFailure)
    }

    @Test
    fun downloadIsVerifiedAndNotRepeated() = runBlocking {
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        val progress = mutableListOf<Pair<Long, Long>>()
        val file = manager.downloadUpdateIfNeeded(update()) { done, total -> progress += done to total }.getOrThrow()
        // The last progress call reports the full size as both done and total.
        assertEquals(apk.size.toLong() to apk.size.toLong(), progress.last())
        assertTrue(manager.downloadUpdateIfNeeded(update()) { _, _ -> }.isSuccess)
        // The second call finds the verified file already present and makes no new request, so the
        // server has seen only one.
        assertEquals(1, server.requestCount)

        file.delete()
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        // A hash that doesn't match the served bytes makes the download fail and leaves no file
        // behind.
        assertTrue(manager.downloadUpdateIfNeeded(update(sha256 = "00".repeat(32))) { _, _ -> }.isFailure)
        assertFalse(file.exists())
    }

    @Test
    fun installAsksForThePermissionFirst() = runBlocking {
        assertTrue(manager.installDownloadedUpdate(update()).isFailure)
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        manager.downloadUpdateIfNeeded(update()) { _, _ -> }.getOrThrow()

        // The permission is not granted yet, so the unknown-sources settings screen opens instead
        // of the installer.
        assertEquals(UpdateManager.InstallResult.PermissionRequired, manager.installDownloadedUpdate(update()).getOrThrow())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(UpdateManager.InstallResult.InstallerOpened, manager.installDownloadedUpdate(update()).getOrThrow())
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer gets an ACTION_VIEW intent with the APK MIME type and read permission for
        // the file's URI.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
