/*
 * Gson-mapped list of City entries with count lists, keeping metas and errors as raw JsonObject
 * trees.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Kotlin also generates a no-argument constructor.
 */
data class CitiesResponse(
    @SerializedName("model") val model: List<City> = emptyList(),
    @SerializedName("CountLarge") val countLarge: List<Int> = emptyList(),
    @SerializedName("CountSmall") val countSmall: List<Int> = emptyList(),
    @SerializedName("metas") val metas: JsonObject? = null,
    @SerializedName("errors") val errors: JsonObject? = null
)
