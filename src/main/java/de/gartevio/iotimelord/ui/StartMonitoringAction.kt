/*
 * Callback object that calls the view model's start on each invocation.
 */
package de.gartevio.iotimelord.ui

import de.gartevio.iotimelord.MainViewModel

internal class StartMonitoringAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.start()
    }
}
