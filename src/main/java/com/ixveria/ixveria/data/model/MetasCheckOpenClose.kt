/*
 * Gson maps a JSON reply's result and message keys into two strings.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class MetasCheckOpenClose(

    @SerializedName("result"    ) val result    : String  ,
    @SerializedName("message"   ) val message   : String

)
