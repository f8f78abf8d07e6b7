/*
 * Callback object that calls the view model's stop on each invocation.
 */
package de.gartevio.iotimelord.ui

import de.gartevio.iotimelord.MainViewModel

internal class StopMonitoringAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.stop()
    }
}
