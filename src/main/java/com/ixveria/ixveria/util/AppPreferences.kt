/*
 * Wraps one private SharedPreferences file with typed getters and setters, and opens it on first
 * use. Writes go through apply(), so they return at once and reach disk in the background. The
 * e-mail history is a single newline-joined string under its own key. clear() wipes every other
 * key and then writes that string back.
 */
package com.ixveria.ixveria.util

import android.content.Context
import android.content.SharedPreferences

/** The app's key-value settings: session, driver state and the e-mail history of the login field. */
class AppPreferences(private val context: Context) {

    private lateinit var prefs: SharedPreferences

    fun init() {
        if (!::prefs.isInitialized) prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Every accessor goes through here, so callers never need to call init() first.
     */
    private fun p(): SharedPreferences { init(); return prefs }

    fun getString(key: String, default: String = ""): String = p().getString(key, default) ?: default
    fun putString(key: String, value: String) = p().edit().putString(key, value).apply()
    fun getInt(key: String, default: Int = 0): Int = p().getInt(key, default)
    fun putInt(key: String, value: Int) = p().edit().putInt(key, value).apply()
    fun getBoolean(key: String, default: Boolean = false): Boolean = p().getBoolean(key, default)
    fun putBoolean(key: String, value: Boolean) = p().edit().putBoolean(key, value).apply()

    /** Removes the session and driver state; the e-mail history stays for the next login. */
    fun clear() {
        val history = p().getString(KEY_EMAILS, null)
        // If no history was stored, history is null, and putString with null removes the key, so
        // nothing is left behind.
        p().edit().clear().putString(KEY_EMAILS, history).apply()
    }

    /** Most recent first, without repeats, at most [MAX_EMAILS]. */
    fun saveEmailToHistory(email: String) {
        val clean = email.trim()
        if (clean.isEmpty()) return
        // Example: with history a,b,c, saving b gives b,a,c. A sixth distinct address pushes out
        // the oldest one.
        val list = (listOf(clean) + emailsHistory.filter { it != clean }).take(MAX_EMAILS)
        p().edit().putString(KEY_EMAILS, list.joinToString("\n")).apply()
    }

    /**
     * Blank entries are dropped, so an empty stored string yields an empty list.
     */
    val emailsHistory: List<String>
        get() = p().getString(KEY_EMAILS, null)?.split("\n")?.filter { it.isNotBlank() }.orEmpty()

    val lastEmail: String
        get() = emailsHistory.firstOrNull().orEmpty()

    private companion object {
        const val PREFS_NAME = "app_prefs"
        const val KEY_EMAILS = "emails_history"
        const val MAX_EMAILS = 5
    }
}
