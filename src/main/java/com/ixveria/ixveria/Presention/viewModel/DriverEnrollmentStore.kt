/*
 * Persists three face embeddings (front, right, left) as comma-separated text in a private
 * SharedPreferences file and reads them back as nullable float arrays. Each save writes one key,
 * and loadAll decodes all three.
 */
package com.ixveria.ixveria.Presention.viewModel

import android.content.Context
import android.content.SharedPreferences

/**
 * Saves / loads enrolled face embeddings.
 */
object DriverEnrollmentStore {

    private const val PREF = "driver_enroll_prefs"
    private const val KEY_FRONT = "driver_emb_front"
    private const val KEY_RIGHT = "driver_emb_right"
    private const val KEY_LEFT = "driver_emb_left"

    // ── Serialization helpers ───────────────────────────────────────
    private fun encode(emb: FloatArray): String = emb.joinToString(",")
    private fun decode(s: String?): FloatArray? {
        if (s.isNullOrBlank()) return null
        val parts = s.split(",")
        // Fewer than 16 values is not treated as a usable embedding
        if (parts.size < 16) return null
        // Each token becomes one float, and a token that won't parse becomes 0f rather than
        // rejecting the array, so "1.5,x,..." gives [1.5, 0.0, ...].
        return FloatArray(parts.size) { parts[it].toFloatOrNull() ?: 0f }
    }

    // ── Public API ──────────────────────────────────────────────────
    fun saveFront(ctx: Context, emb: FloatArray) =
        prefs(ctx).edit().putString(KEY_FRONT, encode(emb)).apply()

    fun saveRight(ctx: Context, emb: FloatArray) =
        prefs(ctx).edit().putString(KEY_RIGHT, encode(emb)).apply()

    fun saveLeft(ctx: Context, emb: FloatArray) =
        prefs(ctx).edit().putString(KEY_LEFT, encode(emb)).apply()

    /**
     * The result is ordered front, right, left, and a slot is null when it was never saved, was
     * cleared, or is blank or too short.
     */
    fun loadAll(ctx: Context): Triple<FloatArray?, FloatArray?, FloatArray?> {
        val p = prefs(ctx)
        return Triple(
            decode(p.getString(KEY_FRONT, null)),
            decode(p.getString(KEY_RIGHT, null)),
            decode(p.getString(KEY_LEFT, null))
        )
    }

    /**
     * Removes all three keys at once; apply() updates the in-memory values right away, so a
     * following loadAll returns three nulls.
     */
    fun clear(ctx: Context) = prefs(ctx).edit().clear().apply()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
