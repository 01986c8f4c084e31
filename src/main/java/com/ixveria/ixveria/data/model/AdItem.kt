package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

/**
 * Alanların çoğu null olabilir; CreationDate her zaman dolu.
 */
data class AdItem(
    @SerializedName("Id") val id: Int,
    @SerializedName("Name") val name: String?,
    @SerializedName("Photo") val photo: String?,
    @SerializedName("Photo2") val photo2: String?,
    @SerializedName("QrImage") val qrImage: String?,
    @SerializedName("Video") val video: String?,
    @SerializedName("ForBigWindow") val forBigWindow: Boolean,
    @SerializedName("CreationDate") val creationDate: String,
    @SerializedName("StartDate") val startDate: String?,
    @SerializedName("WeeksCount") val weeksCount: Int,
    @SerializedName("TabletCount") val tabletCount: Int,
    @SerializedName("TotalCost") val totalCost: Double,
    @SerializedName("WindowCost") val windowCost: Double?,
    @SerializedName("AdvertiseStatusId") val advertiseStatusId: Int,
    @SerializedName("CustomerId") val customerId: Int,
    @SerializedName("CityId") val cityId: Int,
    @SerializedName("IsValidAdvertise") val isValidAdvertise: Boolean,
    @SerializedName("Langtuide") val longitude: String?,
    @SerializedName("Latitude") val latitude: String?,
    @SerializedName("AdvType") val advType: Int,
    @SerializedName("VideoDurationSec") val videoDurationSec: Int?,
    @SerializedName("SlotCount") val slotCount: Int?,
    @SerializedName("ImageImpressionsRequired") val imageImpressionsRequired: Int?,
    @SerializedName("VideoImpressionsRequired") val videoImpressionsRequired: Int?,
    @SerializedName("ImageCost") val imageCost: Double?,
    @SerializedName("VideoCost") val videoCost: Double?,
    @SerializedName("AdClicks") val adClicks: Int?
)
