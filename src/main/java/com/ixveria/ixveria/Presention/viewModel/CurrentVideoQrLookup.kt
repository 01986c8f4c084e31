/*
 * Returns the QR image of the first ad whose id matches, or null when no ad matches.
 */
package com.ixveria.ixveria.Presention.viewModel

import com.ixveria.ixveria.data.model.AdItem

internal class CurrentVideoQrLookup {
    suspend operator fun invoke(id: Int, list: List<AdItem>): String? {
        return list.firstOrNull { it.id == id }?.qrImage
    }
}
