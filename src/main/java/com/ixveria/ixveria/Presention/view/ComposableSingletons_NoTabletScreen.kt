/*
 * Holds one shared row-content lambda that draws the exit label as centered, white, 22sp semi-bold
 * text in the poppins font. It is created once with the object and can be passed to any slot that
 * takes RowScope content.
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

@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$NoTabletScreenKt` {
  /**
   * Its type is a function of RowScope, Composer and Int, so it fits row-content slots. The
   * RowScope receiver is ignored.
   */
  @JvmField
  val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableAsFunction(
      @Composable { _: RowScope ->
        Text(
            text = stringResource(R.string.exit),
            color = colorResource(R.color.white),
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = poppins,
            textAlign = TextAlign.Center
        )
      }
  )
}
