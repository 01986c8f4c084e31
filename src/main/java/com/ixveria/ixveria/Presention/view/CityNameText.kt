/*
 * Renders a city's nameLT as one full-width, centred line of semibold 18sp poppins text in the app
 * colour.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.ixveria.ixveria.R
import com.ixveria.ixveria.data.model.City
import com.ixveria.ixveria.ui.theme.poppins

@Composable
fun CityNameText(item :City) {
    // A null nameLT falls back to an empty string, so the composable still emits its Text instead
    // of failing on null.
    Text(
        text = item.nameLT ?: "",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.app_color),
        fontSize = 18.sp,
        fontFamily = poppins,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )

}
