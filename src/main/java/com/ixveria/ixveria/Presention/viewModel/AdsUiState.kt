/*
 * Closed set of ad list states: loading, a list of AdItem, empty, or an error with a message.
 */
package com.ixveria.ixveria.Presention.viewModel

import com.ixveria.ixveria.data.model.AdItem

sealed class AdsUiState {
    data object Loading : AdsUiState()
    data class Success(val ads: List<AdItem>) : AdsUiState()
    data object Empty : AdsUiState()
    data class Error(val message: String) : AdsUiState()
}
