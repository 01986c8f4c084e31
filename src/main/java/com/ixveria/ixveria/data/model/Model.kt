/*
 * Maps a user record from JSON, binding PascalCase keys such as UserName and TokenExpireDate to
 * camelCase properties, and nests a TabletInfo object filled in the same Gson pass.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so a key missing from the JSON leaves its field
 * null; both dates stay raw strings.
 */
data class Model(

    @SerializedName("ID") val id: Int? = null,
    @SerializedName("UserName") val userName: String? = null,
    @SerializedName("Password") val password: String? = null,
    @SerializedName("CreationDate") val creationDate: String? = null,
    @SerializedName("UserId") val userId: Int? = null,
    @SerializedName("RoleId") val roleId: Int? = null,
    @SerializedName("Guid") val guid:String? = null,
    @SerializedName("IFLogin") val ifLogin: Boolean? = null,
    @SerializedName("Active") val active: Boolean? = null,
    @SerializedName("CloseCode") val closeCode: String? = null,
    @SerializedName("Token") val token: String? = null,
    @SerializedName("TokenExpireDate") val tokenExpireDate: String? = null,
    @SerializedName("TabletInfo") val tabletInfo: TabletInfo? = null,
)
