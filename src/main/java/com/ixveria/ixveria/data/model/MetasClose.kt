/*
 * Holds a reply whose result arrives as text rather than a boolean, plus a message.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class MetasClose(

    @SerializedName("result"    ) val result    : String  ,
    @SerializedName("message"   ) val message   : String

)
