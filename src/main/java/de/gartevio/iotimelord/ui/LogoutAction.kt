/*
 * Callback object that forwards each invocation to the view model's logout.
 */
package de.gartevio.iotimelord.ui

import de.gartevio.iotimelord.MainViewModel

internal class LogoutAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.logout()
    }
}
