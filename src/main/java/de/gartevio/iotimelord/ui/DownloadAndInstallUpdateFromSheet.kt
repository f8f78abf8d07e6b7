/*
 * Callback object whose invoke delegates straight to the view model's downloadAndInstallUpdate and
 * keeps no state of its own.
 */
package de.gartevio.iotimelord.ui

import de.gartevio.iotimelord.MainViewModel

internal class DownloadAndInstallUpdateFromSheet(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.downloadAndInstallUpdate()
    }
}
