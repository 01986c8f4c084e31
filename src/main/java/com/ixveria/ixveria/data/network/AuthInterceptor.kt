/*
 * Adds a Bearer token from stored preferences to each outgoing request, but only while the token
 * is non-blank and its stored expiry has not passed. Every request also gets a JSON Content-Type
 * header.
 */
package com.ixveria.ixveria.data.network

import com.ixveria.ixveria.util.AppPreferences

import java.text.SimpleDateFormat
import java.util.Locale

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val appPrefs: AppPreferences
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        val requestBuilder = chain.request().newBuilder()

        appPrefs.init()

        val token = appPrefs.getString("token", "")
        val expiredAt = appPrefs.getString("token_expire", "")

        // The token is still sent when the expiry is blank or cannot be parsed. Once the current
        // time reaches the expiry, the request goes out with no Authorization header at all.
        if (token.isNotBlank() && !isExpiredSafe(expiredAt)) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }

        requestBuilder.addHeader("Content-Type", "application/json")
        return chain.proceed(requestBuilder.build())
    }

    private fun isExpiredSafe(expireDate: String): Boolean {
        if (expireDate.isBlank()) return false
        return try {
            // A new SimpleDateFormat is built on each call because the class is not thread-safe.
            // It reads the timestamp in the device's default time zone.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val expiryTime = format.parse(expireDate)?.time ?: return false
            System.currentTimeMillis() >= expiryTime
        } catch (e: Exception) {
            false
        }
    }
}
