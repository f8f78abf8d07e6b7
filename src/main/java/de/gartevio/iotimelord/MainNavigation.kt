package de.gartevio.iotimelord

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import de.gartevio.iotimelord.ui.AppRoot

/**
 * The app's single destination: the activity's MainViewModel, shown by AppRoot.
 */
@Composable
fun MainNavigation() {
    val vm: MainViewModel = viewModel()
    AppRoot(vm)
}
