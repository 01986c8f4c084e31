/*
 * Keeps the last route in private shared preferences so a later launch can resume there;
 * loadLastRoute returns null until saveLastRoute has run.
 */
package com.ixveria.ixveria

import android.content.Context

private const val PREF = "kiosk_state"
private const val KEY_LAST_ROUTE = "last_route"
fun saveLastRoute(context: Context, route: String) {
    context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_LAST_ROUTE, route)
        .apply()
}

fun loadLastRoute(context: Context): String? {
    return context
        .getSharedPreferences(PREF, Context.MODE_PRIVATE)
        .getString(KEY_LAST_ROUTE, null)
}
