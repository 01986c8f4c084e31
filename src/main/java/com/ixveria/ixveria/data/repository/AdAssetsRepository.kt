/*
 * Wraps the ad-asset DAO for storing, fetching, counting and clearing asset rows by ad id, passing
 * each suspend call straight through with no caching or extra checks.
 */
package com.ixveria.ixveria.data.repository

import com.ixveria.ixveria.data.local.dp.dao.AdAssetsDao
import com.ixveria.ixveria.data.local.entity.AdAssetsEntity

class AdAssetsRepository(
    private val dao: AdAssetsDao
) {
    suspend fun upsert(entity: AdAssetsEntity) {
        dao.upsert(entity)
    }
    suspend fun getById(adId: Int): AdAssetsEntity? {
        return dao.getById(adId)
    }
    suspend fun getAll(): List<AdAssetsEntity> {
        return dao.getAll()
    }
    suspend fun count(): Int {
        return dao.count()
    }
    suspend fun clearAll() {
        dao.clearAll()
    }
}
