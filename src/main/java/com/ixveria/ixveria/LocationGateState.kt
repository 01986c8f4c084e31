package com.ixveria.ixveria

enum class LocationGateState {
    LOADING,        // kiểm tra trạng thái ban đầu
    OK,             // GPS + permission đều OK
    NO_PERMISSION,  // chưa cấp quyền location
    /**
     * Location services are off. This is checked apart from the permission, so either can fail
     * alone.
     */
    GPS_OFF
}
