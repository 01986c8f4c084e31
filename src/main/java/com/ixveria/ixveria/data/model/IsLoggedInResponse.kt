/*
 * Maps the JSON LoggedIn flag onto a single Boolean property.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class IsLoggedInResponse(
    @SerializedName("LoggedIn") val loggedIn: Boolean
)
