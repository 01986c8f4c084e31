/*
 * Room queries on per-ad video playback progress; upsert overwrites the whole row for an adId, so
 * a count change needs the full row written back. Pruning matches rows whose completed flag is
 * stored as 1 and whose lastServedAt is strictly below the cutoff in milliseconds.
 */
package com.ixveria.ixveria.data.local.dp.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ixveria.ixveria.data.local.entity.AdVideoStateEntity

@Dao
interface AdVideoStateDao {
    @Query("SELECT * FROM ad_video_state WHERE adId = :adId LIMIT 1")
    suspend fun getById(adId: Int): AdVideoStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(state: AdVideoStateEntity)

    @Query("SELECT * FROM ad_video_state ORDER BY lastServedAt DESC")
    suspend fun getAll(): List<AdVideoStateEntity>

    @Query("DELETE FROM ad_video_state")
    suspend fun clearAll()

    // Clean up old completed entries
    @Query("DELETE FROM ad_video_state WHERE completed = 1 AND lastServedAt < :olderThanMs")
    suspend fun deleteCompletedOlderThan(olderThanMs: Long)
}
