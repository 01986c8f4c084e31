/*
 * Names the capture steps: three face angles plus LICENSE.
 */
package com.ixveria.ixveria.Presention.viewModel

enum class DriverPose {
    FRONT,
    RIGHT,
    LEFT,
    LICENSE
}
