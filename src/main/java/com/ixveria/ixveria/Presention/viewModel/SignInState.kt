/*
 * Models sign-in outcomes: singleton objects for fixed steps and routes, plus an Error case that
 * carries a message.
 */
package com.ixveria.ixveria.Presention.viewModel

sealed class SignInState {
    object Nothing : SignInState()
    object Loading : SignInState()
    object Success : SignInState()
    object SuccessQrCode : SignInState()
    object SuccessDriver : SignInState()
    object SuccessDriverEnroll: SignInState()
    object PendingApproval : SignInState()
    data class Error(val message: String) : SignInState()
}
