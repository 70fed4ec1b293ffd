/*
 * Reports whether the device has a connected active network. It also records every offline answer
 * in a shared flag that stays set until resetFlag clears it.
 */
package com.selravo.scannerapp.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkHelper {

    /**
     * Set by every offline answer and cleared by resetFlag, so that a return to the network is
     * seen once.
     */
    @Volatile
    var wasOffline = false

    /**
     * Online means the active network is connected.
     */
    fun isDeviceOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the chain yields null, and the == true check turns that into
        // offline.
        val online = connectivityManager.activeNetworkInfo?.isConnected == true
        if (!online) {
            wasOffline = true
        }
        return online
    }

    fun resetFlag() {
        wasOffline = false
    }
}
