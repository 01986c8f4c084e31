/*
 * Gathers the app's server calls behind one class that forwards each request to one of two
 * injected service interfaces. Most methods pass the call straight through and return the raw
 * Response, so callers must check the status and the body themselves. A few methods unwrap the
 * reply instead: slotPerTablet and uploadFaces throw on a failed status, and checkTokenValidation
 * returns null. uploadFaces also builds the multipart form before sending it. The class keeps no
 * state of its own beyond the two services.
 */
package com.ixveria.ixveria.data.repository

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
import com.ixveria.ixveria.data.model.UploadResponse
import com.ixveria.ixveria.data.network.ApiService
import com.ixveria.ixveria.data.network.SecondApiService

import java.io.File

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import retrofit2.Response

import com.ixveria.ixveria.data.model.AddViewRequest

/**
 * Only uploadFaces goes through secondApiService; every other method calls apiService.
 */
class NetworkRepository(
    private val apiService: ApiService,
    private val secondApiService: SecondApiService
) {

    /** -----------------------------
     *          AUTH
     * ----------------------------- */
    suspend fun login(email: String, password: String): Response<LoginResponse> =
        apiService.login(email, password)

    /**
     * Like the other pass-through methods, this gives back the Response unchanged, so a non-2xx
     * status or a null body must be handled by the caller.
     */
    suspend fun readSession(guid: String): Response<ReadSessionResponse> =
        apiService.readSession(guid)

    suspend fun logout(userId: Int): Response<LogoutResponse> =
        apiService.logout(userId)

    suspend fun checkOpenClose(userId: Int, guid: String): Response<CheckOpenCloseResponse> =
        apiService.checkOpenClose(userId, guid)

    suspend fun isLoggedIn(guid: String): Response<IsLoggedInResponse> =
        apiService.isLoggedIn(guid)


    /** -----------------------------
     *         ADS
     * ----------------------------- */
    suspend fun getAds(lat: Double, lon: Double): AdsResponse =
        apiService.getAds(lat, lon)

    suspend fun getAd(city: String): Response<AdsResponse> =
        apiService.getAd(city)

    /**
     * The Unit body means only the status code tells the caller whether the view was recorded.
     */
    suspend fun addView(request: AddViewRequest): Response<Unit> =
        apiService.addView(request)

    suspend fun addClick(request: AdClickRequest): Response<AdClickResponse> =
        apiService.addClick(request)


    /** -----------------------------
     *       TABLET / POWER
     * ----------------------------- */
    suspend fun tabletHeart(request: TabletHeartbeatReq): Response<StatusResponse> =
        apiService.tabletHeart(request)

    suspend fun closeCode(email: String): Response<CloseResponse> =
        apiService.closeCode(email)


    /** -----------------------------
     *       Like / Dislike
     * ----------------------------- */
    suspend fun likeAd(body: LikeRequest): Response<Unit> =
        apiService.likeAd(body)

    suspend fun dislikeAd(body: LikeRequest): Response<Unit> =
        apiService.dislikeAd(body)


    /** -----------------------------
     *         CITIES & USERS
     * ----------------------------- */
    suspend fun closeUser(userId: Int): Response<CloseUserResponse> =
        apiService.closeUser(userId)

    suspend fun getCities(): Response<CitiesResponse> =
        apiService.getCities()

    suspend fun isThereAdvertises(lat: Double, lon: Double): Response<IsThereAdvertiseResponse> =
        apiService.isThereAdvertises(lat, lon)

    suspend fun cityCheck(lat: Double, lon: Double): Response<CheckCitiesResponse> =
        apiService.cityCheck(lat, lon)


    /** -----------------------------
     *        SLOT PER TABLET
     * ----------------------------- */
    suspend fun slotPerTablet(): SlotPerTabletResponse {
        val res = apiService.getSlotsPerTablet()
        // A non-2xx status is turned into an exception carrying the code, so a 500 reply throws
        // "slotPerTablet failed code=500" and callers need try/catch rather than a status check.
        if (!res.isSuccessful) throw Exception("slotPerTablet failed code=${res.code()}")
        // A successful reply with an empty body yields a default SlotPerTabletResponse, so a
        // caller never receives null here.
        return res.body() ?: SlotPerTabletResponse()
    }


    /** -----------------------------
     *       VERSION + FILE DOWNLOAD
     * ----------------------------- */
    suspend fun getLatestVersion(): Response<LatestVersionResponse> =
        apiService.getLatestVersion()

    suspend fun downloadApk(): Response<ResponseBody> =
        apiService.downloadLatestIxveria()

    /**
     * Failure is reported as null rather than thrown, which differs from slotPerTablet and
     * uploadFaces.
     */
    suspend fun checkTokenValidation(token: String): TokenValidationResponse? {
        val response = apiService.checkTokenValidation(token)

        return if (response.isSuccessful) {
            response.body()
        } else {
            // Null stands for a non-2xx status, and a 2xx reply with no body also returns null
            // through body(), so callers cannot tell these two cases apart.
            null
        }
    }

    /** -----------------------------
     *            FACE UPLOAD
     * ----------------------------- */
    suspend fun uploadFaces(
        userId: Int,
        username: String,
        frontFile: File,
        rightFile: File,
        leftFile: File,
        licenseFile: File
    ): UploadResponse {

        // Wraps a file as a form part under the given field name, keeping the file's own name as
        // the filename with a generic image type. The file is read when the request body is
        // written, so it must still exist at send time.
        fun part(name: String, f: File) =
            MultipartBody.Part.createFormData(name, f.name, f.asRequestBody("image/*".toMediaType()))

        // The numeric id travels as a plain-text part, so 42 is sent as the text "42".
        val userIdBody = userId.toString().toRequestBody("text/plain".toMediaType())
        val usernameBody = username.toRequestBody("text/plain".toMediaType())

        // The arguments are positional and must follow the parameter order of
        // secondApiService.uploadFaces. The field names front, right, left and license are what
        // the server receives.
        val response = secondApiService.uploadFaces(
            userIdBody,
            usernameBody,
            part("front", frontFile),
            part("right", rightFile),
            part("left", leftFile),
            part("license", licenseFile)
        )

        if (!response.isSuccessful) {
            // Uses the server's error text as the message when there is one, and otherwise falls
            // back to the status code, for example "uploadFaces failed code=413".
            throw Exception(response.errorBody()?.string() ?: "uploadFaces failed code=${response.code()}")
        }

        // A 2xx reply with no body is also treated as a failure, so a normal return always holds a
        // non-null UploadResponse.
        return response.body() ?: throw Exception("uploadFaces empty body")
    }


    /**
     * Sends both the user id and the email, and returns the raw Response for the caller to check.
     */
    suspend fun getDriverFaceStatus(userId: Int, email: String): Response<DriverFaceStatusResponse> =
        apiService.getDriverStatus(userId, email)
}
