/*
 * Gson-mapped reply holding a boolean result flag and a message string.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class Metas (

    @SerializedName("result"    ) val result    : Boolean  ,
    @SerializedName("message"   ) val message   : String
)
