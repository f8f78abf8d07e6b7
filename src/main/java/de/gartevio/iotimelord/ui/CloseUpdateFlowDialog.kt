/*
 * Wraps the view model's closeUpdateFlowDialog call as a zero-argument callback object for UI
 * handlers.
 */
package de.gartevio.iotimelord.ui

import de.gartevio.iotimelord.MainViewModel

internal class CloseUpdateFlowDialog(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.closeUpdateFlowDialog()
    }
}
