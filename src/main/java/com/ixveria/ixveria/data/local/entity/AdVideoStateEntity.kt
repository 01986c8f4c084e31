package com.ixveria.ixveria.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per adId; completed is stored, not computed from servedCount and requiredCount.
 */
@Entity(tableName = "ad_video_state")
data class AdVideoStateEntity(
    @PrimaryKey val adId: Int,
    val servedCount: Int,              // عدد مرات العرض الحالية
    val requiredCount: Int,            // العدد المطلوب إتمامه
    val completed: Boolean,            // هل تم إكمال العدد المطلوب
    val lastServedAt: Long,            // آخر مرة تم فيها العرض
    val videoUrl: String?              // رابط الفيديو
)
