/*
 * Disposal handle for a Compose DisposableEffect: it unregisters the given lifecycle observer from
 * its owner's lifecycle when the effect leaves composition or its keys change.
 */
package de.gartevio.iotimelord.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
