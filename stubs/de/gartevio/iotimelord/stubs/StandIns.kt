// The device and servers that the app meets here (README, "Stand-ins"), as a JUnit rule that runs
// before MainActivity starts: a fresh process's logger, the AndroidKeyStore, the browser, and
// StubBackend with its servers' state cleared.
package de.gartevio.iotimelord.stubs

import de.gartevio.iotimelord.diagnostics.PersistentLogger
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

class StandIns : ExternalResource() {
    val backend: StubBackend get() = StubBackend

    override fun before() {
        // Robolectric keeps objects between runs in one JVM; a new start of the app has a new one.
        PersistentLogger::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(PersistentLogger, false)
        AndroidKeyStoreStub.install()
        BrowserStub.install(RuntimeEnvironment.getApplication())
        StubBackend.install()
    }
}
