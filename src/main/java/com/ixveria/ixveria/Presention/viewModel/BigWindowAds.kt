/*
 * Keeps, in each emitted list, only ads marked forBigWindow whose photo is neither null nor blank.
 */
package com.ixveria.ixveria.Presention.viewModel

import com.ixveria.ixveria.data.model.AdItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun Flow<List<AdItem>>.bigWindowAds() = map { list ->
    list.filter {
        !it.photo.isNullOrBlank() && it.forBigWindow
    }
}
