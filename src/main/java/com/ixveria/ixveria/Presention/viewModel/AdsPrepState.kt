/*
 * Closed set of ad-preparation states; only Error carries data, its message string.
 */
package com.ixveria.ixveria.Presention.viewModel

sealed class AdsPrepState {
    data object Downloading : AdsPrepState()
    data object Ready : AdsPrepState()
    data object Idle : AdsPrepState()
    data class Error(val message: String) : AdsPrepState()
}
