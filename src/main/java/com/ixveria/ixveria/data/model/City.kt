/*
 * Gson-mapped city record in which every field is nullable and defaults to null.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

/**
 * Because all fields have defaults, a no-argument constructor exists.
 */
data class City(
    @SerializedName("Id") val id: Int? = null,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("NameLT") val nameLT: String? = null,
    @SerializedName("CountryId") val countryId: Int? = null
)
