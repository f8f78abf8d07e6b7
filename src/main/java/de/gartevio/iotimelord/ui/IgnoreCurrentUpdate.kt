/*
 * Callback object that asks the view model to ignore the current update.
 */
package de.gartevio.iotimelord.ui

import de.gartevio.iotimelord.MainViewModel

internal class IgnoreCurrentUpdate(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.ignoreCurrentUpdate()
    }
}
