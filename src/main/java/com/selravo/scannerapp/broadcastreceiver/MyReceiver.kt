/*
 * Forwards the "message" string extra of each broadcast to the optional MessageInterface. With no
 * listener or no intent, it only logs the broadcast.
 */
package com.selravo.scannerapp.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.selravo.scannerapp.interfaces.MessageInterface

class MyReceiver(private val messageInterface : MessageInterface? = null) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("MyReceiver", "RECEIVED BROADCAST")
        intent?.let {
            // A missing extra reaches the listener as null.
            messageInterface?.onMessageReceived(it.getStringExtra("message"))
        }
    }
}
