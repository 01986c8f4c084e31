/*
 * Supplies seven fixed login-screen contents as singleton composable lambdas: gray 14sp prompts
 * for the password and enter_email strings, Lock and Email icons, and centred bold 16sp row-scoped
 * labels for sign_in, exit_app and sign_up. Each is created once, so every recomposition receives
 * the same instance. Strings and colours come from resources at composition time, so they follow
 * the current locale and resource values. Every text uses the poppins font.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.ixveria.ixveria.R
import com.ixveria.ixveria.ui.theme.poppins

internal object ComposableSingletonsLoginScreenKt {
    internal val lambda_1: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.password),
            color = Color.Gray,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = poppins
        )
    }
    /**
     * A null contentDescription makes accessibility services skip this icon, leaving any meaning
     * to the surrounding text.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Lock, contentDescription = null)
    }
    /**
     * This is the only label here drawn in Color.White. The two labels below take
     * R.color.app_color instead.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.sign_in),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = poppins,
            textAlign = TextAlign.Center
        )
    }
    /**
     * colorResource reads app_color during composition, so changing that resource recolours both
     * this label and the sign-up label.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.exit_app),
            color = colorResource(R.color.app_color),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = poppins,
            textAlign = TextAlign.Center
        )
    }
    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.sign_up),
            color = colorResource(R.color.app_color),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = poppins,
            textAlign = TextAlign.Center
        )
    }
    /**
     * Uses the same gray, 14sp, normal-weight styling as lambda_1, but shows the enter_email
     * string.
     */
    internal val lambda_6: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.enter_email),
            color = Color.Gray,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = poppins
        )
    }
    /**
     * The contentDescription is null here too, matching the Lock icon.
     */
    internal val lambda_7: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Email, contentDescription = null)
    }
}
