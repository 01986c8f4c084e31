/*
 * Information-only sign-up screen. Every way out, whether the back arrow, the system back gesture
 * or the text button, goes through the same toLogin navigation.
 */
package com.ixveria.ixveria.Presention.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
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
 * Accounts are made by the office: this screen only says so and leads back to login.
 */
@Composable
fun SignUpScreen(navController: NavHostController) {
    // popUpTo login with inclusive pops this screen and the old login entry, then pushes a fresh
    // login. If login is not on the back stack, nothing is popped.
    val toLogin: () -> Unit = {
        navController.navigate("login") {
            launchSingleTop = true
            popUpTo("login") { inclusive = true }
        }
    }
    // Enabled unconditionally, so system back never simply pops to the screen below; it always
    // lands on a fresh login.
    BackHandler(true) { toLogin() }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // Top-left back control, placed over the centred column by aligning it inside the Box.
        IconButton(onClick = toLogin, modifier = Modifier.align(Alignment.TopStart).padding(16.dp)) {
            // The icon is drawn by SingletonContent, which runs the stored lambda with no
            // receiver.
            SingletonContent(`ComposableSingletons$SignUpScreenKt`.lambda_1)
        }
        // Content uses half the width and is centred by the Box.
        Column(
            modifier = Modifier.fillMaxWidth(0.5f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Uses the ixveria_logo resource, unlike the logo drawable on the splash, QR and
            // no-tablet screens.
            Image(
                painter = painterResource(R.drawable.ixveria_logo),
                contentDescription = null,
                modifier = Modifier.size(200.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = stringResource(R.string.create_account),
                modifier = Modifier.fillMaxWidth(),
                color = Color.Gray,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = poppins,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.signup_hint),
                modifier = Modifier.fillMaxWidth(),
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = poppins,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(16.dp))
            // A second way back to login, with the same action as the arrow.
            TextButton(onClick = toLogin) {
                SingletonLabel(`ComposableSingletons$SignUpScreenKt`.lambda_2)
            }
        }
    }
}
