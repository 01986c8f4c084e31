/*
 * Room queries on the ad_assets table keyed by adId; upsert replaces any row with the same adId,
 * so the table holds one asset set per ad.
 */
package com.ixveria.ixveria.data.local.dp.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ixveria.ixveria.data.local.entity.AdAssetsEntity

@Dao
interface AdAssetsDao {
    @Query("SELECT * FROM ad_assets WHERE adId = :adId LIMIT 1")
    suspend fun getById(adId: Int): AdAssetsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: AdAssetsEntity)

    /**
     * Most recently updated first; an empty table gives an empty list.
     */
    @Query("SELECT * FROM ad_assets ORDER BY updatedAt DESC")
    suspend fun getAll(): List<AdAssetsEntity>

    @Query("SELECT COUNT(*) FROM ad_assets")
    suspend fun count(): Int

    @Query("DELETE FROM ad_assets")
    suspend fun clearAll()
}
