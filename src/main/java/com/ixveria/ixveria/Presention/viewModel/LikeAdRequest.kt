/*
 * Sends a like for one ad through the view model's repository and logs the outcome. Nothing is
 * returned, so callers cannot tell success from failure.
 */
package com.ixveria.ixveria.Presention.viewModel

import android.util.Log

import com.ixveria.ixveria.data.model.LikeRequest

import kotlinx.coroutines.CoroutineScope

internal class LikeAdRequest(
    private val adId: Int,
    private val model: AdsViewModel
) {
    suspend operator fun CoroutineScope.invoke() {
        try {
            val response = model.repository.likeAd(LikeRequest(AdvertiseId = adId))
            // A non-2xx HTTP response does not throw; it goes to the else branch with its status
            // code.
            if (response.isSuccessful) {
                Log.e("like", "LIKE adId=$adId")
            } else {
                Log.e("like", "LIKE failed code=${response.code()}")
            }
        } catch (t: Exception) {
            Log.e("like", "LIKE error: ${t.message}")
        }
    }
}
