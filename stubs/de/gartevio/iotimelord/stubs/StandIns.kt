// The device and servers that the app meets here (README, "Stand-ins"), as a JUnit rule that runs
// before MainActivity starts: a fresh process's logger, the AndroidKeyStore, the browser, the
// unknown-sources permission (Robolectric's shadow setting), and StubBackend with its servers'
// state cleared.
package de.gartevio.iotimelord.stubs

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import de.gartevio.iotimelord.diagnostics.PersistentLogger
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

class StandIns : ExternalResource() {
    val backend: StubBackend get() = StubBackend

    override fun before() {
        // Robolectric keeps static state between runs in one JVM, a new process of the app has none:
        // the logger's init, the view model factory that holds the previous run's Application,
        // FileProvider's paths in the previous run's folders, and the external storage folder that
        // the previous run's last network thread may have made among its own files.
        PersistentLogger::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(PersistentLogger, false)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ShadowEnvironment.reset()
        AndroidKeyStoreStub.install()
        val app = RuntimeEnvironment.getApplication()
        BrowserStub.install(app)
        // The unknown-sources permission, not granted yet (Robolectric keeps it between runs).
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        StubBackend.install()
    }
}
