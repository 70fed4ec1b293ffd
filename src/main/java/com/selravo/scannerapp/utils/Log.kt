/*
 * Passes each tagged debug, warning or error line, with an optional throwable, straight to the
 * platform log, so callers depend on one object.
 */
package com.selravo.scannerapp.utils

/**
 * The app's log, written through android.util.Log.
 */
object Log {

    fun d(tag: String, msg: String) {
        android.util.Log.d(tag, msg)
    }

    fun w(tag: String, msg: String) {
        android.util.Log.w(tag, msg)
    }

    fun e(tag: String, msg: String) {
        android.util.Log.e(tag, msg)
    }

    fun e(tag: String, msg: String, throwable: Throwable) {
        android.util.Log.e(tag, msg, throwable)
    }
}
