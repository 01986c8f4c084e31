package com.ixveria.ixveria.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per adId; each asset keeps a remote URL and a local path, either of which may be null.
 */
@Entity(tableName = "ad_assets")
data class AdAssetsEntity(
    @PrimaryKey val adId: Int,
    val forBigWindow: Boolean,              // الشاشة الكبيرة أم الصغيرة
    val videoUrl: String?,                  // رابط الفيديو
    val videoLocalPath: String?,            // مسار محلي للفيديو
    val photoUrl: String?,                  // رابط الصورة الثابتة
    val photoLocalPath: String?,            // مسار محلي للصورة
    val qrUrl: String?,                     // لينك QR الخاص بالإعلان إن وجد
    val qrLocalPath: String?,               // مسار محلي للـ QR
    val updatedAt: Long                     // وقت آخر تحديث
)
