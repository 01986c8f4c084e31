/*
 * Provides one singleton row-scoped composable that draws the exit_app string as bold, centred
 * 16sp poppins text. It is created once, so every recomposition receives the same instance.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.ixveria.ixveria.R
import com.ixveria.ixveria.ui.theme.poppins

internal object ComposableSingletonsNoTabletScreenKt {
    /**
     * The white comes from R.color.white through colorResource, unlike the Color.White constant
     * used by the login screen's sign-in label.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.exit_app),
            color = colorResource(R.color.white),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = poppins,
            textAlign = TextAlign.Center
        )
    }
}
