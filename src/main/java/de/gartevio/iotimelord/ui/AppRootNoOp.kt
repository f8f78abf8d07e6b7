/*
 * Singleton zero-argument callback whose invoke has an empty body, so calling it has no effect.
 */
package de.gartevio.iotimelord.ui

internal object AppRootNoOp : () -> Unit {
    override fun invoke() {}
}
