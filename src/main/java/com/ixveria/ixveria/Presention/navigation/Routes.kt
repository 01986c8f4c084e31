/*
 * Constant route names used for navigation; LauncherActivity starts at QRCODE when no last route
 * has been saved.
 */
package com.ixveria.ixveria.Presention.navigation

object Routes {
    const val SPLASH         = "splash"
    const val GATE          = "gate"
    const val QRCODE = "qrcode"
    const val LOGIN          = "login"
    const val SIGN_UP         = "sign_up"
    const val PENDING_APPROVAL  = "pending_approval"
    const val FACE_DETECT = "face_detect"
    const val FACE_DRIVER = "face_driver"
    const val HOME          = "home"
    const val PROFILE          = "profile"
    const val ADS_SCREEN  = "ads_screen"
    const val NO_TABLET  = "no_tablet"

}
