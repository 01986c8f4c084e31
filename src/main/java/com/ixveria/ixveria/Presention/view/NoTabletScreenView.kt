/*
 * Dead-end screen for devices judged too small. It shows the logo, the same notice the splash
 * shows as a toast before routing here, and one button that runs the shared kiosk exit.
 */
package com.ixveria.ixveria.Presention.view

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ixveria.ixveria.R
import com.ixveria.ixveria.ui.theme.poppins

/**
 * Shown when the screen is smaller than 7 inches; the only way out is leaving kiosk mode.
 */
@Composable
fun NoTabletScreen(navController: NavHostController) {
    // The cast throws ClassCastException if the composition is not hosted in an Activity, and the
    // exit routine needs the Activity itself.
    val activity = LocalContext.current as Activity
    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // Content takes half the screen width and is centred by the enclosing Box.
        Column(
            modifier = Modifier.fillMaxWidth(0.5f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(200.dp),
                contentScale = ContentScale.Fit
            )
            // This is the same string the splash shows as a toast before navigating here, so both
            // messages match.
            Text(
                text = stringResource(R.string.tablet_only_toast),
                modifier = Modifier.fillMaxWidth(),
                color = Color.Black,
                fontSize = 22.sp,
                fontFamily = poppins,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            // Nothing here navigates. This button is the only way out, and it finishes the task
            // instead of opening another route.
            Button(
                onClick = { exitKioskCloseUiAndDisableLauncher(activity) },
                modifier = Modifier.fillMaxWidth().height(60.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.app_color))
            ) {
                // The label is drawn through SingletonLabel, which runs the stored lambda in the
                // button's RowScope.
                SingletonLabel(`ComposableSingletons$NoTabletScreenKt`.lambda_1)
            }
        }
    }
}
