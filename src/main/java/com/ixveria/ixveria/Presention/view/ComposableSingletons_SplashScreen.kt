/*
 * Keeps four shared composable pieces: an OK label, a no-location title, a no-ads message and a
 * retry label. The title and message are built with composableLambdaInstance and cast to
 * two-argument functions for slots without a receiver. The OK and retry labels come from
 * composableAsFunction as RowScope content. Each piece is created once with the object.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.ixveria.ixveria.R
import com.ixveria.ixveria.ui.theme.poppins

/**
 * This suppression covers the two casts to Function2 below.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$SplashScreenKt` {
  /**
   * The OK label is centered 16sp normal poppins text in the app color. It has no width modifier,
   * so the centering applies only within the text's own width.
   */
  @JvmField
  val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableAsFunction(
      @Composable { _: RowScope ->
        Text(
            text = stringResource(R.string.ok),
            color = colorResource(R.color.app_color),
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = poppins,
            textAlign = TextAlign.Center
        )
      }
  )
  /**
   * No color is given, so the title takes the surrounding content color.
   */
  @JvmField
  val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -270129091,
      false,
      @Composable {
        Text(
            text = stringResource(R.string.no_location_available_title),
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = poppins,
            textAlign = TextAlign.Center
        )
      }
  ) as Function2<Composer, Int, Unit>
  /**
   * Only alignment is set here. Size, weight, font and color all come from the surrounding text
   * style.
   */
  @JvmField
  val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -542565378,
      false,
      @Composable {
        Text(text = stringResource(R.string.no_ads_message), textAlign = TextAlign.Center)
      }
  ) as Function2<Composer, Int, Unit>
  /**
   * The retry label sets no styling at all, so its look comes entirely from the surrounding text
   * style and content color.
   */
  @JvmField
  val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableAsFunction(
      @Composable { _: RowScope ->
        Text(text = stringResource(R.string.retry))
      }
  )
}
