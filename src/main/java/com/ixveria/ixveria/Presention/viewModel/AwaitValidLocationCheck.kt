/*
 * Asks the view model whether a latitude and longitude pair is a valid location.
 */
package com.ixveria.ixveria.Presention.viewModel

internal class AwaitValidLocationCheck(
    private val model: AdsViewModel
) {
    suspend operator fun invoke(pair: Pair<Double, Double>): Boolean {
        return model.isValidLocation(pair.first, pair.second)
    }
}
