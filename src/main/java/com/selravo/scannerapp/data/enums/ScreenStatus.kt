/*
 * Names the screen states the app can switch between, with no attached values.
 */
package com.selravo.scannerapp.data.enums

enum class ScreenStatus {
    MAIN,
    FORCED_CAMERA_CLOSE,
    MANUAL_INPUT,
    CAMERA,
    TICKET_DETAIL
}
