/*
 * Steadies per-frame gender labels by holding one locked label and switching only after enough
 * consecutive differing ones.
 */
package com.ixveria.ixveria.util

import com.ixveria.ixveria.core.InferenceConfig

class GenderStabilizer {
    private var lockedGender: String = "Unknown"
    private var streak = 0

    fun stable(newGender: String): String {
        if (newGender == "Unknown") return lockedGender

        if (newGender == lockedGender) {
            streak = 0
            return lockedGender
        }

        // Counts consecutive differing labels; "Unknown" leaves the count alone, a match resets
        // it.
        streak++
        // number of consistent frames required before switching gender
        if (streak >= InferenceConfig.GENDER_SWITCH_STREAK) {
            lockedGender = newGender
            streak = 0
        }
        return lockedGender
    }
}
