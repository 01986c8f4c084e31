/*
 * Retrofit interface listing the app's server calls: login and session checks, city and slot
 * lookups, ad fetching and view, click and like reporting, driver face status, app updates, and
 * the tablet heartbeat. Every call is a suspend function, so callers must run it from a coroutine.
 * Most calls return Response<T>, so an HTTP error comes back as a value and callers must check
 * isSuccessful before they read body(). getAds returns its body directly, so a non-2xx reply
 * surfaces as a thrown HttpException instead. logout and closeUser send the same path and query
 * but parse the reply into different types.
 */
package com.ixveria.ixveria.data.network

import com.ixveria.ixveria.data.model.AdClickRequest
import com.ixveria.ixveria.data.model.AdClickResponse
import com.ixveria.ixveria.data.model.AdsResponse
import com.ixveria.ixveria.data.model.CheckCitiesResponse
import com.ixveria.ixveria.data.model.CheckOpenCloseResponse
import com.ixveria.ixveria.data.model.CitiesResponse
import com.ixveria.ixveria.data.model.CloseResponse
import com.ixveria.ixveria.data.model.CloseUserResponse
import com.ixveria.ixveria.data.model.DriverFaceStatusResponse
import com.ixveria.ixveria.data.model.IsLoggedInResponse
import com.ixveria.ixveria.data.model.IsThereAdvertiseResponse
import com.ixveria.ixveria.data.model.LatestVersionResponse
import com.ixveria.ixveria.data.model.LikeRequest
import com.ixveria.ixveria.data.model.LoginResponse
import com.ixveria.ixveria.data.model.LogoutResponse
import com.ixveria.ixveria.data.model.ReadSessionResponse
import com.ixveria.ixveria.data.model.SlotPerTabletResponse
import com.ixveria.ixveria.data.model.StatusResponse
import com.ixveria.ixveria.data.model.TabletHeartbeatReq
import com.ixveria.ixveria.data.model.TokenValidationResponse

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

import com.ixveria.ixveria.data.model.AddViewRequest

/**
 * Relative paths resolve against the Retrofit base URL. getDriverStatus starts with a slash, so it
 * resolves from the host root and drops any path segment in the base URL. The streamed download is
 * not buffered in memory, so the caller must read the ResponseBody and close it.
 */
interface ApiService {
    /**
     * Login
     */
    @GET("api/Login/oodi_pix_2026_73_Login")
    suspend fun login(
        @Query("UserName") email: String,
        @Query("Password") password: String
    ): Response<LoginResponse>

    /**
     * Logout
     */
    @GET("api/Login/oodi_pix_2026_73_CloseUser")
    suspend fun logout(
        @Query("UserId") userId: Int,
    ): Response<LogoutResponse>

    /**
     * Read Session
     */
    @GET("api/Login/oodi_pix_2026_73_Read")
    suspend fun readSession(
        @Query("Guid") guid: String
    ): Response<ReadSessionResponse>

    /**
     * Is Logged In
     */
    @GET("api/Login/oodi_pix_2026_73_IsLoggedIn")
    suspend fun isLoggedIn(
        @Query("Guid") guid: String
    ): Response<IsLoggedInResponse>


    /**
     * Get All Cities
     */
    @GET("api/City/oodi_pix_2026_73_GetAllCities")
    suspend fun getCities(
    ): Response<CitiesResponse>

    /**
     * Slots Per Tablet
     */
    @GET("api/Advertise/oodi_pix_2026_73_GetSlotsPerTablet")
    suspend fun getSlotsPerTablet(
    ): Response<SlotPerTabletResponse>


    /**
     * Publisher Close Code
     */
    @GET("api/Publisher/oodi_pix_2026_73_GetPublisherCloseCode")
    suspend fun closeCode(
        @Query("email") email: String,
    ): Response<CloseResponse>


    /**
     * Close User
     */
    @GET("api/Login/oodi_pix_2026_73_CloseUser")
    suspend fun closeUser(
        @Query("UserId") userId: Int
    ): Response<CloseUserResponse>

    /**
     * Check Open/Close
     */
    @GET("api/Login/oodi_pix_2026_73_CheckOpenClose")
    suspend fun checkOpenClose(
        @Query("UserId") userId: Int,
        @Query("Guid") guid: String
    ): Response<CheckOpenCloseResponse>


    /**
     * checkTokenValidation
     */
    @GET("api/token/oodi_pix_2026_73_checkTokenValidation")
    suspend fun checkTokenValidation(
        @Query("token") token: String
    ): Response<TokenValidationResponse>


    /**
     * The coordinates go out as query strings built from Double.toString. The ad calls name them
     * Latitude and Longitude, but cityCheck uses lat and lng, so a renamed parameter must match
     * the server's spelling for each endpoint.
     */
    @GET("api/Advertise/oodi_pix_2026_73_IsThereAdvertises")
    suspend fun isThereAdvertises(
        @Query("Latitude") lat: Double,
        @Query("Longitude") lon: Double
    ): Response<IsThereAdvertiseResponse>


    /**
     * Get Ad Links
     */
    @GET("api/Advertise/oodi_pix_2026_73_GetAdvertises")
    suspend fun getAds(
        @Query("Latitude") lat: Double,
        @Query("Longitude") lon: Double
    ): AdsResponse


    /**
     * Get Ad Links
     */
    @GET("api/Advertise/oodi_pix_2026_73_GetAdvertisesOld")
    suspend fun getAd(
        @Query("City") city: String,
    ): Response<AdsResponse>


    /**
     * City Check
     */
    @GET("api/Advertise/oodi_pix_2026_73_CityCheck")
    suspend fun cityCheck(
        @Query("lat") lat: Double,
        @Query("lng") lon: Double
    ): Response<CheckCitiesResponse>


    /**
     * Add View
     */
    @POST("api/Advertise/oodi_pix_2026_73_AddView")
    suspend fun addView(
        @Body request: AddViewRequest
    ): Response<Unit>


    /**
     * Add Click
     */
    @POST("api/Advertise/oodi_pix_2026_73_AddClick")
    suspend fun addClick(
        @Body request: AdClickRequest
    ): Response<AdClickResponse>


    /**
     * Driver status
     */
    @GET("/api/faces/oodi_pix_2026_73_status")
    suspend fun getDriverStatus(
        @Query("userID") userId: Int,
        @Query("userName") email: String
    ): Response<DriverFaceStatusResponse>



    /**
     * Like Click
     */
    @POST("api/Advertise/oodi_pix_2026_73_LikeAdvertise")
    suspend fun likeAd(
        @Body body: LikeRequest
    ): Response<Unit>


    /**
     * Dislike Click
     */
    @POST("api/Advertise/oodi_pix_2026_73_DislikeAdvertise")
    suspend fun dislikeAd(
        @Body body: LikeRequest
    ): Response<Unit>


    /**
     * Update — check for latest release
     */
    @GET("api/ixveria/latestVersion")
    suspend fun getLatestVersion(): Response<LatestVersionResponse>

    /**
     * Update — download latest release (streamed)
     */
    @Streaming
    @GET("api/ixveria/DownloadLatestIxveria")
    suspend fun downloadLatestIxveria(): Response<ResponseBody>


    /**
     * The body is serialized by the configured converter as JSON. Unlike the like and view calls,
     * this one returns a parsed StatusResponse.
     */
    @POST("api/presence/oodi_pix_2026_73_tablet-heartbeat")
    suspend fun tabletHeart(
        @Body body: TabletHeartbeatReq
    ): Response<StatusResponse>

}
