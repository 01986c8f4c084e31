/*
 * Gson-mapped reply saying whether a city exists, with an optional id and message that default to
 * null.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class CheckCitiesResponse(
    @SerializedName("CityExists") val CityExists: Boolean,
    @SerializedName("CityId") val CityId: Int? = null,
    @SerializedName("Message") val Message: String? = null
)
