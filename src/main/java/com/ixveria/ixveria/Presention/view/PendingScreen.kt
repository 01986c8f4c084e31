/*
 * Shows a static full-screen white page with the app logo above a centred message taken from the
 * pending_driver_images string resource.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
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

@Composable
fun PendingScreen(navController: NavHostController) {

    // The Box fills the screen and centres its one child, so the logo and text column sits in the
    // middle both ways; Arrangement.Top inside the column only stacks its children from the
    // column's own top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // The logo gets a 200dp square, and ContentScale.Fit scales it to fit inside without
            // cropping, so a non-square image leaves empty bands; with a null contentDescription,
            // accessibility services treat it as decorative.
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier
                    .size(200.dp)
                    .align(Alignment.CenterHorizontally),
                contentScale = ContentScale.Fit
            )

            // The text is centred both as a child of the column and line by line, so a long
            // message that wraps stays centred under the logo.
            Text(
                text =stringResource(R.string.pending_driver_images),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = Color.Black,
                fontSize = 22.sp,
                fontFamily = poppins,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )

        }
    }
}
