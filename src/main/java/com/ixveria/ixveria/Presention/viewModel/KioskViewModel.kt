package com.ixveria.ixveria.Presention.viewModel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.ixveria.ixveria.util.AppPreferences

/** The exit PIN is the publisher's close code that login saves, as the exit dialogs check it. */
class KioskViewModel(private val appPreferences: AppPreferences) : ViewModel() {

    var showExitDialog by mutableStateOf(false)
        private set

    fun onCloseClicked() {
        showExitDialog = true
    }

    /**
     * Exact string match only, and no PIN matches before a close code is saved; the dialog stays
     * open until dismissDialog() is called.
     */
    fun verifyPin(input: String): Boolean {
        val exitPin = appPreferences.getString("closeCode")
        return exitPin.isNotEmpty() && input == exitPin
    }

    fun dismissDialog() {
        showExitDialog = false
    }
}
