/*
 * Gson fills both string fields from the result and message JSON keys.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class MetasReadSession(

    @SerializedName("result"    ) val result    : String  ,
    @SerializedName("message"   ) val message   : String

)
