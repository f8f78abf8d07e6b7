/*
 * Callback object that forwards each invocation to the held view model's downloadAndInstallUpdate.
 */
package de.gartevio.iotimelord.ui

import de.gartevio.iotimelord.MainViewModel

internal class DownloadAndInstallUpdate(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.downloadAndInstallUpdate()
    }
}
