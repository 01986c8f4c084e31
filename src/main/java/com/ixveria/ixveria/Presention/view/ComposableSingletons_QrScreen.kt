/*
 * Holds two shared row-content lambdas for button labels. One shows the download-ads-by-location
 * text in the app color, and the other shows the exit text in white. Both fill the row's width and
 * use 22sp semi-bold poppins text that is centered, so each label stays centered however wide its
 * row is. Both are created once with the object.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.ixveria.ixveria.R
import com.ixveria.ixveria.ui.theme.poppins

@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$QrScreenKt` {
  /**
   * Because the text fills the whole width, TextAlign.Center centers it across the row, not only
   * within its own measured width. The string and color are read from resources each time the
   * lambda runs.
   */
  @JvmField
  val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableAsFunction(
      @Composable { _: RowScope ->
        Text(
            text = stringResource(R.string.download_ads_by_location),
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.app_color),
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = poppins,
            textAlign = TextAlign.Center
        )
      }
  )

  /**
   * This has the same layout as lambda_1; only the string and the white color differ. A style
   * change meant for both labels must be made in both places.
   */
  @JvmField
  val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableAsFunction(
      @Composable { _: RowScope ->
        Text(
            text = stringResource(R.string.exit),
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.white),
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = poppins,
            textAlign = TextAlign.Center
        )
      }
  )
}
