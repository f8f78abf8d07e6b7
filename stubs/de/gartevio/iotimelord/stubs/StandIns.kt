// The device and servers that the app meets here (README, "Stand-ins"), as a JUnit rule that runs
// before MainActivity starts: a fresh process's logger, the AndroidKeyStore, the browser, and
// StubBackend with its servers' state cleared.
package de.gartevio.iotimelord.stubs

import androidx.lifecycle.ViewModelProvider
import de.gartevio.iotimelord.diagnostics.PersistentLogger
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

class StandIns : ExternalResource() {
    val backend: StubBackend get() = StubBackend

    override fun before() {
        // Robolectric keeps static state between runs in one JVM, a new process of the app has none:
        // the logger's init, and the view model factory that holds the previous run's Application.
        PersistentLogger::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(PersistentLogger, false)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        AndroidKeyStoreStub.install()
        BrowserStub.install(RuntimeEnvironment.getApplication())
        StubBackend.install()
    }
}
