/*
 * On each back-stack emission, this works out whether the destination is ads_screen or
 * face_detect. It then passes that flag, together with isAppForeground and lastOnline, to
 * emitPresenceIfChanged.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import com.ixveria.ixveria.Presention.viewModel.PixPresenceViewModel
import kotlinx.coroutines.flow.FlowCollector

// Tracks whether the current route counts as online and reports presence changes.
internal class PresenceRouteCollector(
    private val isOnAllowedRoute: MutableState<Boolean>,
    private val userId: Int,
    private val pixPresenceViewModel: PixPresenceViewModel,
    private val isAppForeground: MutableState<Boolean>,
    private val lastOnline: MutableState<Boolean>,
) : FlowCollector<NavBackStackEntry> {
    override suspend fun emit(value: NavBackStackEntry) {
        val route = value.destination.route
        // A null route makes this false.
        isOnAllowedRoute.value = route == "ads_screen" || route == "face_detect"
        // This runs after the flag is written, so the check sees the new route.
        emitPresenceIfChanged(userId, pixPresenceViewModel, isOnAllowedRoute, isAppForeground, lastOnline)
    }
}
