/*
 * Runs a two-stage timeout while the ads gate is paused: it waits, shows the no-passenger overlay,
 * waits again, and then leaves for face detection. The gate is checked again after each delay, so
 * a passenger who returns during either wait stops the sequence.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.ixveria.ixveria.Presention.viewModel.AdsViewModel
import com.ixveria.ixveria.Presention.viewModel.FaceViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// Shows the no-passenger overlay after a delay, then returns to face detection if the gate is still paused.
internal suspend fun noPassengerExit(
    showPassengerMsgAfterMs: Long,
    faceViewModel: FaceViewModel,
    viewModel: AdsViewModel,
    exitAfterMsgMs: Long,
    navController: NavController,
    showPassengerOverlay: MutableState<Boolean>,
    showLocationOverlay: MutableState<Boolean>,
    noPassengerJob: MutableState<Job?>,
) {
    delay(showPassengerMsgAfterMs)
    // At this point nothing has changed yet, so an early return leaves both overlays as they were.
    if (faceViewModel.gateState.value != FaceViewModel.AdsGateState.PAUSED_NO_PASSENGER) return
    viewModel.stopAllAds() // stop before showing
    showPassengerOverlay.value = true
    showLocationOverlay.value = false
    delay(exitAfterMsgMs)
    // If this returns, the passenger overlay stays shown and noPassengerJob keeps its value.
    if (faceViewModel.gateState.value != FaceViewModel.AdsGateState.PAUSED_NO_PASSENGER) return
    viewModel.stopAllAds()
    val currentRoute = navController.currentBackStackEntry?.destination?.route
    // This skips a duplicate navigation when face_detect is already current, and popUpTo keeps
    // ads_screen on the back stack.
    if (currentRoute != "face_detect") {
        viewModel.onNavigateFromAds("face_detect")
        navController.navigate("face_detect") {
            popUpTo("ads_screen") { inclusive = false }
            launchSingleTop = true
        }
    }
    showPassengerOverlay.value = false
    noPassengerJob.value = null
}
