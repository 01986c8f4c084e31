/*
 * Runs the login screen's network flows and exposes each result as a StateFlow the UI can watch.
 * login posts Loading, calls the repository, saves the returned account fields in AppPreferences,
 * waits for closeCode to store the close code, and then picks the next screen from local
 * enrollment flags plus the server's face status. isLoggedIn and logout both report through
 * sessionState, while checkState and logoutState carry their specific results. A separate
 * one-minute heartbeat loop is started and stopped through heartJob, which allows only one loop at
 * a time.
 */
package com.ixveria.ixveria.Presention.viewModel

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.ixveria.ixveria.Firebase.analytics.AnalyticsTracker
import com.ixveria.ixveria.data.model.LoginResponse
import com.ixveria.ixveria.data.model.TabletHeartbeatReq
import com.ixveria.ixveria.data.network.AuthInterceptor
import com.ixveria.ixveria.data.repository.NetworkRepository
import com.ixveria.ixveria.util.AppPreferences

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(
    private val repository: NetworkRepository,
    private val appPreferences: AppPreferences,
    private val authInterceptor: AuthInterceptor,
    private val analytics: AnalyticsTracker
) : ViewModel() {
    fun onScreenOpen(){
        analytics.event("screen_view", mapOf("screen_name" to "login_screen", "screen_class" to "LoginScreen"))
    }
    /**
     * Login outcome only; stays Nothing until login first runs and is never reset back to Nothing
     * here.
     */
    private val _state = MutableStateFlow<SignInState>(SignInState.Nothing)
    val state = _state.asStateFlow()

    /**
     * Set only when the server reports meta.result true, so it keeps the last successful response
     * even after later failed attempts.
     */
    private var _loginResponse = MutableStateFlow<LoginResponse?>(null)
    val loginResponse: StateFlow<LoginResponse?> get() = _loginResponse

    /**
     * onSuccess is called only on the success branches, after the state is set, with the server's
     * meta.message; every error path returns without calling it.
     */
    fun login(email: String, password: String, onSuccess: (String) -> Unit) {
        viewModelScope.launch {
            analytics.event("login_attempt", mapOf("email" to email))
            _state.value = SignInState.Loading
            try {
                val response = repository.login(email, password)
                if (response.isSuccessful) {
                    // A 2xx reply with no body ends the coroutine through return@launch, so
                    // nothing is saved and onSuccess is not called.
                    val body = response.body() ?: run {
                        _state.value = SignInState.Error("حدث خطأ في السيرفر")
                        return@launch
                    }

                    val meta = body.metas ?: run {
                        _state.value = SignInState.Error("استجابة غير صحيحة من السيرفر")
                        return@launch
                    }
                    // A false result is a rejected login, and its server message becomes the error
                    // text.
                    if (meta.result) {
                        _loginResponse.value = body
                        // init is called before the writes below.
                        appPreferences.init()
                        // Missing model fields are stored as empty strings or 0, so later readers
                        // such as resolveDriverNextStep see the same defaults as a logged-out
                        // user.
                        appPreferences.putString("guid", body.model?.guid ?: "")
                        appPreferences.putString("token", body.model?.token ?: "")
                        appPreferences.putInt("userId", body.model?.id?: 0)
                        appPreferences.putString("email", body.model?.userName ?: "")
                        appPreferences.putString("token_expire", body.model?.tokenExpireDate ?: "")
                        appPreferences.putInt("tabletId", body.model?.tabletInfo?.tabletId ?: 0)
                        analytics.event("login_success")
                        // History stores the email the user typed, while the email key above holds
                        // the server's userName.
                        appPreferences.saveEmailToHistory(email)
                        // closeCode runs in its own coroutine and login waits for it, so the code
                        // is stored before navigation clears this ViewModel; its failure cannot
                        // change the login state.
                        closeCode(email).join()

                        //  Local first: ID + Email + local flag
                        val userId = appPreferences.getInt("userId", 0)
                        // Read back from preferences, so this is the server userName saved above,
                        // not the typed email.
                        val emailStored = appPreferences.getString("email", "").orEmpty()
                        // Either flag counts as a local upload.
                        val localUploaded =
                            appPreferences.getBoolean("driver_uploaded", false) || appPreferences.getBoolean("driver_enrolled", false)

                        Log.e("LOGIN", "Local face uploaded? $localUploaded | userId=$userId emailOk=${emailStored.isNotBlank()}")

                        // With no local upload the server is not asked, and the driver goes
                        // straight to enrollment.
                        if (!localUploaded) {
                            _state.value = SignInState.SuccessDriver
                            onSuccess(meta.message)
                            return@launch
                        }

                        try {
                            val statusResp = repository.getDriverFaceStatus(
                                userId = userId,
                                email = emailStored
                            )

                            if (statusResp.isSuccessful) {
                                val body = statusResp.body()

                                val serverUploaded = body?.hasUpload ?: false
                                val approved = body?.approved ?: false

                                Log.e("LOGIN", "hasUpload=$serverUploaded approved=$approved")

                                // Trace: hasUpload false gives SuccessDriver whatever approved is;
                                // true with approved false gives PendingApproval; both true give
                                // SuccessQrCode. A null body reads as both false and gives
                                // SuccessDriver.
                                _state.value = when {
                                    !serverUploaded -> SignInState.SuccessDriver
                                    serverUploaded && !approved -> SignInState.PendingApproval
                                    else -> SignInState.SuccessQrCode
                                }
                            } else {
                                // Status request failed after a local upload: treat as pending approval
                                _state.value = SignInState.PendingApproval
                            }
                        } catch (e: Exception) {
                            Log.e("LOGIN", "Status error: ${e.message}")
                            // Once a local upload exists, a thrown status call is treated like a
                            // failed one and shows PendingApproval rather than enrollment.
                            _state.value = SignInState.PendingApproval
                        }

                        // Reached after all three status outcomes, including the failure
                        // fallbacks.
                        onSuccess(meta.message)

                    } else {
                        _state.value = SignInState.Error(meta.message)
                    }
                } else {
                    // The error body is parsed as a LoginResponse to reach its message; bad JSON,
                    // an empty body or a missing message yields null, and the fallback text
                    // includes the HTTP code, for example 401.
                    val message = try {
                        val errorJson = response.errorBody()?.string()
                        Gson().fromJson(errorJson, LoginResponse::class.java)?.metas?.message
                    } catch (_: Exception) {
                        null
                    }

                    _state.value = SignInState.Error(
                        message ?: "حدث خطأ في تسجيل الدخول (${response.code()})"
                    )
                }


            } catch (e: Exception) {
                // Covers exceptions thrown anywhere in the block, including the preference writes,
                // not only network failures.
                _state.value = SignInState.Error(e.message ?: "حدث خطأ غير متوقع")
            }
        }
    }

    /**
     * Shared by isLoggedIn and logout, so whichever finishes last decides what observers see.
     */
    private val _sessionState = MutableStateFlow<SignInState>(SignInState.Nothing)
    val sessionState = _sessionState.asStateFlow()

    /**
     * Stays null until a successful check, and can become null again when the body or its loggedIn
     * field is missing.
     */
    private val _checkState = MutableStateFlow<Boolean?>(null)
    val checkState: StateFlow<Boolean?> = _checkState

    fun isLoggedIn(guid: String) {
        viewModelScope.launch {
            _sessionState.value = SignInState.Loading
            try {
                val response = repository.isLoggedIn(guid)
                if (response.isSuccessful) {
                    // Set before sessionState turns Success, so an observer reacting to Success
                    // already sees the new value.
                    _checkState.value = response.body()?.loggedIn
                    _sessionState.value = SignInState.Success
                } else
                    _sessionState.value = SignInState.Error(response.message())
            } catch (e: Exception) {
                _sessionState.value = SignInState.Error(e.message ?: "Error")
            }
        }
    }

    /**
     * Only ever set to true, and only after a confirmed server logout.
     */
    private val _logoutState = MutableStateFlow<Boolean?>(null)
    val logoutState: StateFlow<Boolean?> = _logoutState

    fun logout(userId: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _sessionState.value = SignInState.Loading
            try {
                val response = repository.logout(userId)
                // Success needs both an HTTP 2xx and the exact string "success" in metas.result;
                // anything else leaves preferences untouched.
                if (response.isSuccessful && response.body()?.metas?.result == "success") {
                    // مسح التوكن المحلي بعد نجاح الخروج من السيرفر
                    appPreferences.clear()
                    _logoutState.value = true
                    // Logout reports SuccessQrCode on the shared session flow, the same value
                    // login uses for an approved driver.
                    _sessionState.value = SignInState.SuccessQrCode
                    onSuccess()
                } else {
                    // Uses the HTTP status message, even when the call itself succeeded but result
                    // was not "success".
                    _sessionState.value = SignInState.Error(response.message())
                }
            } catch (e: Exception) {
                _sessionState.value = SignInState.Error(e.message ?: "Error")
            }
        }
    }

    /**
     * Returns its Job so login can join it. A missing closeCodeText stores an empty string, which
     * overwrites any earlier code.
     */
    fun closeCode(email: String): Job {
        return viewModelScope.launch {
            try {
               val response = repository.closeCode(email)
                if (response.isSuccessful) {
                    Log.d("TAG", "closeCode: ${response.body()}")
                    val code = response.body()?.model?.closeCodeText ?: ""
                    appPreferences.putString("closeCode", code)
                    val saved = appPreferences.getString("closeCode")
                    Log.d("TAG", "closeCode: $saved")
                }else{
                    Log.d("TAG", "closeCode failed: ${response.code()}")
                }
            } catch (e: Exception) {
                // errors are ignored
            }
        }
    }

    /**
     * Uses the same status mapping as login, but every failure, including a missing id or email,
     * leads to ENROLL, where login falls back to PENDING.
     */
    private suspend fun resolveDriverNextStep(): DriverNextStep {
        val userId = appPreferences.getInt("userId", 0)
        val email = appPreferences.getString("email", "").orEmpty()

        // userId 0 and a blank email are the defaults written when login had no model, so no
        // request is made for them.
        if (userId == 0 || email.isBlank()) return DriverNextStep.ENROLL

        return try {
            val resp = repository.getDriverFaceStatus(userId = userId, email = email)
            if (!resp.isSuccessful) return DriverNextStep.ENROLL

            val body = resp.body() ?: return DriverNextStep.ENROLL
            val hasUpload = body.hasUpload

            if (!hasUpload) {
                DriverNextStep.ENROLL
            } else {
                val approved = body.approved
                if (approved) DriverNextStep.QR else DriverNextStep.PENDING
            }
        } catch (e: Exception) {
            // لو API وقع: يرجع للتسجيل (بدون ما يفتح QR)
            DriverNextStep.ENROLL
        }
    }

    enum class DriverNextStep { QR, ENROLL, PENDING }

    /**
     * Non-null while a heartbeat loop is running; this is the only guard against starting a second
     * loop.
     */
    private var heartJob: Job? = null

    fun startTabletHeart() {
        if (heartJob != null) return // already running

        heartJob = viewModelScope.launch {
            // The email is read again on every pass, so a change in preferences shows up on the
            // next beat.
            while (isActive) {
                val email = appPreferences.getString("email", "")
                val heartbeat = TabletHeartbeatReq(email)
                try {
                    val response = repository.tabletHeart(heartbeat)
                    if (response.isSuccessful) {
                        Log.d("TAG", "tabletHeart: ${response.body()}")
                    } else {
                        Log.d("TAG", "tabletHeart failed: ${response.code()}")
                    }
                    // Logged for any reply, successful or not, but skipped when the call throws.
                    analytics.event("tablet_heartbeat")
                } catch (e: Exception) {
                    Log.d("TAG", "tabletHeart error: ${e.message}")
                }
                // The wait runs after failures too, so retries happen once a minute; cancelling
                // the job during the delay ends the loop.
                delay(60_000L) // 1 minute
            }
        }
    }

    /**
     * Clearing the reference after cancel lets startTabletHeart launch a new loop later.
     */
    fun stopTabletHeart() {
        heartJob?.cancel()
        heartJob = null
    }


}
