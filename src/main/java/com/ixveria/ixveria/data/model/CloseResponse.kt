/*
 * Gson-mapped reply carrying a ModelClose model, plus count lists and metas and errors as generic
 * maps.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field here is non-null and has no default.
 */
data class CloseResponse(
    @SerializedName("model") val model: ModelClose,
    @SerializedName("CountLarge") val countLarge: List<Any>,
    @SerializedName("CountSmall") val countSmall: List<Any>,
    @SerializedName("metas") val metas: Map<String, Any>,
    @SerializedName("errors") val errors: Map<String, Any>
)
