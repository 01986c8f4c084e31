/*
 * Compile-time constants for on-device inference: two TFLite model asset names and numeric tuning
 * values for face cropping, gender decisions, age output and input normalization.
 */
package com.ixveria.ixveria.core

object InferenceConfig {
    const val GENDER_MODEL = "model_lite_gender_q.tflite"
    const val AGE_MODEL = "model_lite_age_q.tflite"
    const val FACE_PADDING = 0.25f
    const val MALE_THRESHOLD = 0.75f
    const val FEMALE_THRESHOLD = 0.25f
    const val GENDER_SWITCH_STREAK = 5
    const val AGE_SCALE = 90
    const val AGE_OFFSET = 5
    const val AGE_SMOOTH_WINDOW = 8
    const val NORM_MEAN = 127.5f
    const val NORM_STD = 127.5f
}
