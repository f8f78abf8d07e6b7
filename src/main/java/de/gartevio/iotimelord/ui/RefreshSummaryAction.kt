/*
 * Callback object that asks the view model to refresh the summary, always passing the fixed label
 * home_manual_refresh.
 */
package de.gartevio.iotimelord.ui

import de.gartevio.iotimelord.MainViewModel

internal class RefreshSummaryAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.refreshSummary("home_manual_refresh")
    }
}
