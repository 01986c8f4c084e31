/*
 * Retrofit multipart interface that sends a user's id and name together with four image files in
 * one POST. The reply, an UploadResponse, carries the stored paths.
 */
package com.ixveria.ixveria.data.network

import com.ixveria.ixveria.data.model.UploadResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Multipart upload service.
 *
 * POST api/faces/oodi_pix_2026_73_upload
 * Content-Type: multipart/form-data
 *
 * Fields:
 *   userID   → plain text (RequestBody)
 *   username → plain text (RequestBody)
 *   front    → file part
 *   right    → file part
 *   left     → file part
 *   license  → file part
 */
interface SecondApiService {

    @Multipart
    @POST("api/faces/oodi_pix_2026_73_upload")
    suspend fun uploadFaces(
        @Part("userID") userId: RequestBody,
        @Part("username") username: RequestBody,
        @Part front: MultipartBody.Part,
        @Part right: MultipartBody.Part,
        @Part left: MultipartBody.Part,
        @Part license: MultipartBody.Part
    ): Response<UploadResponse>
}
