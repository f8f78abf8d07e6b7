/*
 * Singleton zero-argument callback that does nothing when invoked and holds no state.
 */
package de.gartevio.iotimelord.ui

internal object AppRootNoOpDialog : () -> Unit {
    override fun invoke() {}
}
