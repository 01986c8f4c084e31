/*
 * Forwards screen enter and exit events to a PresenceWriter and ignores a user id of 0. It also
 * keeps a one-shot flag that a caller sets with skipNextExit and reads and clears with
 * consumeSkipNextExit.
 */
package com.ixveria.ixveria.Presention.viewModel

import androidx.lifecycle.ViewModel
import com.ixveria.ixveria.Firebase.fireStoreDataBase.PresenceWriter

class PixPresenceViewModel(
    private val writer: PresenceWriter
) : ViewModel() {
    fun onEnterScreen(userId: Int, screen: String) {
        if (userId == 0) return
        writer.enterScreen(userId, screen)
    }

    fun onExitScreen(userId: Int, screen: String) {
        if (userId == 0) return
        writer.exitScreen(userId, screen)
    }

    // One-shot flag, read and cleared by consumeSkipNextExit().
    private var skipExitOnce = false

    fun skipNextExit() {
        skipExitOnce = true
    }

    fun consumeSkipNextExit(): Boolean {
        val value = skipExitOnce
        skipExitOnce = false
        return value
    }
}
