/*
 * Maps each UI state to its valid ads; any non-Success state yields an empty list.
 */
package com.ixveria.ixveria.Presention.viewModel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun Flow<AdsUiState>.validAds() = map { state ->
    (state as? AdsUiState.Success)?.ads?.filter { ad -> ad.isValidAdvertise }
        ?: emptyList()
}
