/*
 * Runs the kiosk activity: it locks landscape, enters kiosk mode and composes the navigation host
 * next to a presence tracker. Once the nav controller exists, a one-time effect opens the intent's
 * start_route and then saves every destination route it visits as the last route. onNewIntent
 * reruns the same routing for intents sent to the running activity. navController is written
 * inside composition and read by openStartRoute, so routing does nothing until the first
 * composition has stored it.
 */
package com.ixveria.ixveria

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.ixveria.ixveria.Presention.navigation.AppNavHost
import com.ixveria.ixveria.Presention.view.PresenceTracker
import com.ixveria.ixveria.util.AppPreferences
import com.ixveria.ixveria.util.KioskController
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.viewModel
import com.ixveria.ixveria.Presention.viewModel.PixPresenceViewModel

/** Hosts the app's screens in kiosk mode; opens the route that LauncherActivity hands on. */
class MainActivity : ComponentActivity() {

    private var navController: NavHostController? = null
    private val pixPresenceViewModel: PixPresenceViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        super.onCreate(savedInstanceState)
        KioskController.enterKiosk(this)
        val prefs = get<AppPreferences>()
        setContent {
            val nav = rememberNavController()
            navController = nav
            AppNavHost(nav)
            // The userId is read at each call of the lambda, so a value saved later is picked up;
            // 0 is used when none is stored.
            PresenceTracker(nav, { prefs.getInt("userId", 0) }, pixPresenceViewModel)
            LaunchedEffect(nav) {
                openStartRoute(intent)
                nav.currentBackStackEntryFlow.collect { entry ->
                    entry.destination.route?.let { saveLastRoute(this@MainActivity, it) }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one rather than the launch
        // intent.
        setIntent(intent)
        openStartRoute(intent)
    }

    private fun openStartRoute(intent: Intent?) {
        val route = intent?.getStringExtra("start_route") ?: return
        val nav = navController ?: return
        // Does nothing when already on the route; otherwise popping up to the graph id inclusive
        // clears the whole back stack, so the start route becomes its only entry.
        if (nav.currentDestination?.route == route) return
        nav.navigate(route) { popUpTo(nav.graph.id) { inclusive = true } }
    }
}
