/*
 * Builds the app's navigation graph, mapping nine plain string routes to screens and starting at
 * "splash". Every screen gets the same NavHostController, so screens move between each other by
 * calling navigate with these exact route names. The host also watches the back stack and logs
 * whenever the current route changes.
 */
package com.ixveria.ixveria.Presention.navigation

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import com.ixveria.ixveria.FaceDetectionScreen
import com.ixveria.ixveria.Presention.view.AdsScreen
import com.ixveria.ixveria.Presention.view.DriverEnrollCameraScreen
import com.ixveria.ixveria.Presention.view.LoginScreen
import com.ixveria.ixveria.Presention.view.NoTabletScreen
import com.ixveria.ixveria.Presention.view.PendingScreen
import com.ixveria.ixveria.Presention.view.QRCodeScreen
import com.ixveria.ixveria.Presention.view.SignUpScreen
import com.ixveria.ixveria.Presention.view.SplashScreen

@Composable
fun AppNavHost(navController: NavHostController) {

    // Reading the back stack as Compose state makes this function recompose after each navigation,
    // which refreshes currentRoute.
    val navBackStackEntry = navController.currentBackStackEntryAsState().value
    // Null until a destination is on the back stack.
    val currentRoute = navBackStackEntry?.destination?.route

    // Logs every route change together with the controller instance
    LaunchedEffect(currentRoute) {
        // The effect is keyed on the route string, so navigating again to the same route logs
        // nothing.
        Log.e(
            "NAV_ROUTE",
            "route=${navBackStackEntry?.destination?.route} controller=${navController.hashCode()}"
        )
    }

    // The start route must match one of the routes declared below, or the graph cannot be built.
    NavHost(navController = navController, startDestination = "splash") {
        composable("splash") {
            SplashScreen(navController)
        }
        composable("login") {
            LoginScreen(navController)
        }
        composable("qrcode") {
            QRCodeScreen(navController)
        }
        composable("face_detect") {
            FaceDetectionScreen(navController)
        }
        composable("pending_approval") {
            PendingScreen(navController)
        }
        composable("face_driver") {
            DriverEnrollCameraScreen(navController)
        }
        composable("ads_screen") {
            AdsScreen(navController)
        }
        composable("no_tablet") {
            NoTabletScreen(navController)
        }
        composable("sign_up") {
            SignUpScreen(navController)
        }
    }
}
