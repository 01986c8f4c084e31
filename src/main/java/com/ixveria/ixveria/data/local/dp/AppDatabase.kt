/*
 * Room database with one table per entity and a DAO accessor for each, with the implementation
 * generated by Room.
 */
package com.ixveria.ixveria.data.local.dp

import androidx.room.Database
import androidx.room.RoomDatabase
import com.ixveria.ixveria.data.local.dp.dao.AdAssetsDao
import com.ixveria.ixveria.data.local.dp.dao.AdVideoStateDao
import com.ixveria.ixveria.data.local.entity.AdAssetsEntity
import com.ixveria.ixveria.data.local.entity.AdVideoStateEntity

/**
 * Changing an entity's columns requires raising version and adding a migration or destructive
 * fallback for existing installs.
 */
@Database(
    entities = [AdAssetsEntity::class, AdVideoStateEntity::class],
    version = 1,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun adAssetsDao(): AdAssetsDao
    abstract fun adVideoStateDao(): AdVideoStateDao
}
