/*
 * Tracks how many times each video ad has been served and marks it completed once that count
 * reaches the ad's required number. filterEligible first seeds a state row for every given ad
 * through ensureStateFor, then drops ads whose row is completed. incrementServe advances the count
 * after each serve. cleanupCompleted later deletes completed rows by age.
 */
package com.ixveria.ixveria.data.repository

import com.ixveria.ixveria.data.local.dp.dao.AdVideoStateDao
import com.ixveria.ixveria.data.local.entity.AdVideoStateEntity
import com.ixveria.ixveria.data.model.AdItem

class AdVideoStateRepository(private val dao: AdVideoStateDao) {

    private fun AdItem.requiredCount(): Int {
        // Uses the explicit impression target first, then the slot count, then 1, so an ad with
        // neither completes after a single serve.
        return videoImpressionsRequired ?: slotCount ?: 1
    }

    suspend fun ensureStateFor(ad: AdItem) {
        val existing = dao.getById(ad.id)
        if (existing == null) {
            dao.upsert(
                AdVideoStateEntity(
                    adId = ad.id,
                    servedCount = 0,
                    requiredCount = ad.requiredCount(),
                    completed = false,
                    lastServedAt = 0L,
                    videoUrl = ad.video
                )
            )
            return
        }
        // A new video for the same ad restarts its serve progress
        if (!ad.video.isNullOrBlank() && existing.videoUrl != ad.video) {
            dao.upsert(
                existing.copy(
                    servedCount = 0,
                    requiredCount = ad.requiredCount(),
                    completed = false,
                    lastServedAt = 0L,
                    videoUrl = ad.video
                )
            )
        }
    }

    suspend fun isCompleted(adId: Int): Boolean {
        val state = dao.getById(adId)
        return state?.completed == true
    }

    suspend fun incrementServe(ad: AdItem) {
        val required = ad.requiredCount()
        // With no stored row, counting starts from a fresh zero state, so a serve is still
        // recorded without an earlier ensureStateFor.
        val current = dao.getById(ad.id) ?: AdVideoStateEntity(
            adId = ad.id,
            servedCount = 0,
            requiredCount = required,
            completed = false,
            lastServedAt = 0L,
            videoUrl = ad.video
        )
        val nextServed = current.servedCount + 1
        // The required count is re-read from the ad on each serve, so with a target of 3 the third
        // serve sets completed, and a lowered target can complete a row at once.
        dao.upsert(
            current.copy(
                servedCount = nextServed,
                requiredCount = required,
                completed = nextServed >= required,
                lastServedAt = System.currentTimeMillis(),
                videoUrl = ad.video
            )
        )
    }

    suspend fun filterEligible(videoAds: List<AdItem>): List<AdItem> {
        if (videoAds.isEmpty()) return emptyList()
        for (ad in videoAds) {
            ensureStateFor(ad)
        }
        val states = dao.getAll().associateBy { it.adId }
        return videoAds.filter { ad ->
            val state = states[ad.id]
            state == null || !state.completed
        }
    }

    suspend fun cleanupCompleted(ttlDays: Int) {
        // Days become milliseconds in Long arithmetic, so a ttlDays of 7 puts the cutoff
        // 604,800,000 ms before now.
        val cutoff = System.currentTimeMillis() - ttlDays * 24L * 60L * 60L * 1000L
        dao.deleteCompletedOlderThan(cutoff)
    }

    suspend fun clearAll() {
        dao.clearAll()
    }
}
