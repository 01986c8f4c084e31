/*
 * Holds only the application context, so no activity is kept alive.
 */
package com.ixveria.ixveria.ml

import android.content.Context

/** Age and gender estimation for detected faces; the face pipeline holds it but runs no estimate yet. */
class AgeGenderEstimator(context: Context) {
    private val appContext = context.applicationContext
}
