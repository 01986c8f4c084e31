/*
 * Holds a driver face status reply, with updatedUtc allowed to be null.
 */
package com.ixveria.ixveria.data.model

data class DriverFaceStatusResponse(
    val ok: Boolean,
    val hasUpload: Boolean,
    val approved: Boolean,
    val updatedUtc: String?
)
