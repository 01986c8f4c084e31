/*
 * Holds the same result and message string pair, read by Gson from a JSON reply.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class MetasCloseUser (

    @SerializedName("result"    ) val result    : String  ,
    @SerializedName("message"   ) val message   : String

)
