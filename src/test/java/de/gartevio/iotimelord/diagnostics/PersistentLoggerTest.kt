/*
 * Checks size rotation of PersistentLogger: a file just under 2 MiB still takes an entry, and the
 * next write moves it over the old backup and starts a fresh log.
 */
package de.gartevio.iotimelord.diagnostics

import de.gartevio.iotimelord.stubs.StandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersistentLoggerTest {
    @get:Rule val standIns = StandIns()

    @Test
    fun logRotatesAtTwoMegabytesToOneBackup() {
        val app = RuntimeEnvironment.getApplication()
        PersistentLogger.init(app)
        val log = File(PersistentLogger.getLogPath(app))
        val backup = File(log.parentFile, "io-timelord-debug-prev.log")
        backup.writeText("old backup\n")
        // Brings the file to 2 MiB minus one byte: its length L, plus 2 MiB − L − 2 x's, plus the
        // newline.
        log.appendText("x".repeat(2 * 1024 * 1024 - log.length().toInt() - 2) + "\n")
        PersistentLogger.warn("TEST", "below_limit", mapOf("a" to "1\n2"))
        assertEquals("old backup\n", backup.readText())

        PersistentLogger.info("TEST", "after_limit")
        // The newline inside the value "1\n2" was written as a space.
        assertTrue(backup.length() > 2 * 1024 * 1024 && backup.readText().contains("| WARN | TEST | below_limit | a=1 2\n"))
        assertEquals(1, log.readLines().size)
        assertTrue(log.readText().contains("| INFO | TEST | after_limit | "))
    }
}
