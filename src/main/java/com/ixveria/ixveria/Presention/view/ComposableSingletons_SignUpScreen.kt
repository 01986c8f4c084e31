/*
 * Provides two shared composable pieces: a back-arrow icon with no receiver, and a row-content
 * label that reads go-to-login. The icon is built directly with composableLambdaInstance and cast
 * to a two-argument function. The label goes through composableAsFunction. The two therefore have
 * different function types and fit different kinds of slot.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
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

/**
 * This suppression covers the cast of the composableLambdaInstance result to Function2, which
 * cannot be checked at runtime because generic types are erased.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$SignUpScreenKt` {
  /**
   * This takes only a Composer and an Int, with no RowScope receiver, so it fits content slots
   * that have no receiver.
   */
  @JvmField
  val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -584842683,
      false,
      @Composable {
        // The content description comes from the back string so that accessibility services can
        // announce the arrow. A null description would mark the icon as decorative.
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
      }
  ) as Function2<Composer, Int, Unit>

  /**
   * This is bold 16sp text in the app color. No font family is given, so it uses the surrounding
   * text style's font, unlike the poppins labels.
   */
  @JvmField
  val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableAsFunction(
      @Composable { _: RowScope ->
        Text(
            text = stringResource(R.string.go_to_login),
            color = colorResource(R.color.app_color),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
      }
  )
}
