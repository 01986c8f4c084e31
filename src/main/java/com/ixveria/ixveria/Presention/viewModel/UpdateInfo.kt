package com.ixveria.ixveria.Presention.viewModel

/**
 * originalFileName and uploadDate may be null; the other fields are always set.
 */
data class UpdateInfo(
    val appName: String, // معرف التطبيق
    val version: String, // رقم الإصدار
    val fileSize: Long,  // حجم الملف
    val filePath: String, // مسار الملف
    val originalFileName: String?, // الاسم الأصلي للملف (قد يكون فارغاً)
    val uploadDate: String? // تاريخ الرفع (قد يكون فارغاً)
)
