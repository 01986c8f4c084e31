/*
 * Builds three row-scoped label functions once, as singletons shared by every caller. Each wraps a
 * composable lambda instance whose block passes its row scope, composer and change bits unchanged
 * to GalleryButtonLabel, SubmitButtonLabel or CaptureButtonLabel. composableAsFunction then turns
 * that instance into a plain three-argument function.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsDriverCameraScreenKt {
    /**
     * The integer is the key that composableLambdaInstance stores with the lambda, and false marks
     * it untracked. The block captures nothing from outside, so one instance built at object
     * initialisation serves every composition.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableAsFunction(composableLambdaInstance(
        -1481234603,
        false,
        { scope: RowScope, composer: Composer, changed: Int ->
            GalleryButtonLabel.invoke(
                scope,
                composer,
                changed
            )
        }
    ))
    /**
     * changed is forwarded as-is, so the callee sees the same change bits its caller computed.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableAsFunction(composableLambdaInstance(
        304594624,
        false,
        { scope: RowScope, composer: Composer, changed: Int ->
            SubmitButtonLabel.invoke(
                scope,
                composer,
                changed
            )
        }
    ))
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableAsFunction(composableLambdaInstance(
        -409089257,
        false,
        { scope: RowScope, composer: Composer, changed: Int ->
            CaptureButtonLabel.invoke(
                scope,
                composer,
                changed
            )
        }
    ))
}
