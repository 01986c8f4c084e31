/*
 * Models the splash screen's states in one sealed set: checks, update offer, download and install,
 * and where to route next; only the update, download and error states carry data.
 */
package com.ixveria.ixveria.Presention.viewModel

// ── Splash ──
sealed class SplashState {
    object Idle : SplashState()
    object Checking : SplashState()
    object NoInternet : SplashState()
    object NotTablet : SplashState()
    data class UpdateAvailable(val info: UpdateInfo) : SplashState()
    object NoUpdate : SplashState()
    /**
     * etaSeconds may be null, unlike the byte fields.
     */
    data class Downloading(
        val progress: Int,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val remainingBytes: Long,
        val etaSeconds: Long?
    ) : SplashState()
    object InstallReady : SplashState()
    object Success : SplashState()
    object NoAds : SplashState()
    object SuccessLogin: SplashState()
    object GoPendingApproval: SplashState()
    object GoQrCode: SplashState()
    object GoFaceDriver : SplashState()
    data class Error(val message: String) : SplashState()
}
