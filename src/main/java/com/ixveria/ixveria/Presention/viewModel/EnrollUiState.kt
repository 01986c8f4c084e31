/*
 * Holds the screen state of a four-step enrollment: the current pose, which of the front, right,
 * left and license captures are done, a prompt and error text, and a thumbnail and raw bitmap for
 * each capture.
 */
package com.ixveria.ixveria.Presention.viewModel

import android.graphics.Bitmap

data class EnrollUiState(
    val step: DriverPose = DriverPose.FRONT,

    val doneFront: Boolean = false,
    val doneRight: Boolean = false,
    val doneLeft: Boolean = false,
    val doneLicense: Boolean = false,

    val message: String = "صوّر وجهك أمام الكاميرا",
    val error: String? = null,
    val completed: Boolean = false,

    val frontThumb: Bitmap? = null,
    val rightThumb: Bitmap? = null,
    val leftThumb: Bitmap? = null,
    val licenseThumb: Bitmap? = null,

    val frontRaw: Bitmap? = null,
    val rightRaw: Bitmap? = null,
    val leftRaw: Bitmap? = null,
    val licenseRaw: Bitmap? = null
)
