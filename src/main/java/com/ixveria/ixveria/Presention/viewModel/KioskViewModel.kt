package com.ixveria.ixveria.Presention.viewModel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class KioskViewModel : ViewModel() {
    private val exitPin = "2580"

    var showExitDialog by mutableStateOf(false)
        private set

    fun onCloseClicked() {
        showExitDialog = true
    }

    /**
     * Exact string match only; the dialog stays open until dismissDialog() is called.
     */
    fun verifyPin(input: String): Boolean {
        return input == exitPin
    }

    fun dismissDialog() {
        showExitDialog = false
    }
}
