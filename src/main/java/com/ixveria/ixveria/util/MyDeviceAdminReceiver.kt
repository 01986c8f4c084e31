/*
 * Device admin receiver with no overrides; KioskController uses it as its admin component.
 */
package com.ixveria.ixveria.util

import android.app.admin.DeviceAdminReceiver

class MyDeviceAdminReceiver : DeviceAdminReceiver()
