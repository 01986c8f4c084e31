/*
 * Reports whether the driver counts as present on the screen named by PRESENCE_SCREEN by combining
 * two signals: the current navigation route and whether the activity is started. Route changes and
 * lifecycle events both end in emitPresenceIfChanged. That function compares the result with the
 * last sent value, so the view model only hears transitions.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import com.ixveria.ixveria.Presention.viewModel.PixPresenceViewModel

const val PRESENCE_SCREEN = "pix"

/** Online = on ads_screen or face_detect while the app is in the foreground; writes only changes. */
fun emitPresenceIfChanged(
    userId: Int,
    pixPresenceViewModel: PixPresenceViewModel,
    isOnAllowedRoute: MutableState<Boolean>,
    isAppForeground: MutableState<Boolean>,
    lastOnline: MutableState<Boolean>,
) {
    // Example: on an allowed route with the activity stopped, online is false. If the last sent
    // value was true, onExitScreen fires once, and a repeated stop returns early.
    val online = isOnAllowedRoute.value && isAppForeground.value
    if (online == lastOnline.value) return
    lastOnline.value = online
    if (online) pixPresenceViewModel.onEnterScreen(userId, PRESENCE_SCREEN)
    else pixPresenceViewModel.onExitScreen(userId, PRESENCE_SCREEN)
}

@Composable
fun PresenceTracker(navController: NavHostController, userId: () -> Int, pixPresenceViewModel: PixPresenceViewModel) {
    // All three flags start false, so nothing is sent until route and foreground are both true for
    // the first time.
    val isOnAllowedRoute = remember { mutableStateOf(false) }
    val isAppForeground = remember { mutableStateOf(false) }
    val lastOnline = remember { mutableStateOf(false) }
    LaunchedEffect(navController) {
        // The user id is read per change: the driver may sign in while this activity lives.
        navController.currentBackStackEntryFlow.collect {
            PresenceRouteCollector(isOnAllowedRoute, userId(), pixPresenceViewModel, isAppForeground, lastOnline).emit(it)
        }
    }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Only START and STOP change the foreground flag. Other events leave the observer
                // early and emit nothing.
                Lifecycle.Event.ON_START -> isAppForeground.value = true
                Lifecycle.Event.ON_STOP -> isAppForeground.value = false
                else -> return@LifecycleEventObserver
            }
            emitPresenceIfChanged(userId(), pixPresenceViewModel, isOnAllowedRoute, isAppForeground, lastOnline)
        }
        owner.lifecycle.addObserver(observer)
        // The effect must end with a DisposableEffectResult, and this object built from the same
        // owner and observer is that result.
        ObserveLifecycleDisposable(owner, observer)
    }
}
