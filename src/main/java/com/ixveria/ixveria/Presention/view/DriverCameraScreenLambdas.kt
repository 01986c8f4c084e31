/*
 * Holds the driver enrolment screen's three button labels as ready-made functions of RowScope,
 * Composer and an Int, each made from a composable lambda through an unchecked cast. The values
 * are built once, when the file's properties initialise, and then reused on every composition.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource
import com.ixveria.ixveria.R

/**
 * Hands a composable lambda over as the plain function the compiler makes of it. An explicit
 * `as Function3` would fail at run time: the arity check sees a ComposableLambda as a Function2.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> composableAsFunction(block: Any): T = block as T

/**
 * The three button labels of the driver enrolment screen (gallery, submit, capture), built once
 * and wrapped by ComposableSingletonsDriverCameraScreenKt.
 */
internal val GalleryButtonLabel: Function3<RowScope, Composer, Int, Unit> =
    composableAsFunction(@Composable { _: RowScope -> Text(stringResource(R.string.pick_license_from_gallery)) })

/**
 * Unlike the other two labels, this one is a fixed English string rather than a string resource.
 */
internal val SubmitButtonLabel: Function3<RowScope, Composer, Int, Unit> =
    composableAsFunction(@Composable { _: RowScope -> Text("Submit for Verification") })

internal val CaptureButtonLabel: Function3<RowScope, Composer, Int, Unit> =
    composableAsFunction(@Composable { _: RowScope -> Text(text = stringResource(R.string.capture)) })
