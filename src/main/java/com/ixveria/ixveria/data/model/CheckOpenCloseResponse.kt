/*
 * Gson-mapped reply whose model is a single boolean, wrapped with count lists, a metas object and
 * an errors map.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

/**
 * The count lists and errors default to empty when the class is built in Kotlin without them.
 */
data class CheckOpenCloseResponse(
    @SerializedName("model") val model: Boolean,

    @SerializedName("CountLarge") val countLarge: List<Any> = emptyList(),
    @SerializedName("CountSmall") val countSmall: List<Any> = emptyList(),

    @SerializedName("metas") val metas: MetasCheckOpenClose,

    @SerializedName("errors") val errors: Map<String, Any> = emptyMap()
)
