/*
 * Callback object that forwards each invocation to the view model's resumeInstallAfterPermission.
 */
package de.gartevio.iotimelord.ui

import de.gartevio.iotimelord.MainViewModel

internal class ResumeInstallAfterPermission(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.resumeInstallAfterPermission()
    }
}
