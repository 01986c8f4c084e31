/*
 * Contract for recording named events; params default to an empty map.
 */
package com.ixveria.ixveria.Firebase.analytics

interface AnalyticsTracker {
    fun event(name: String, params: Map<String, Any> = emptyMap())
}
