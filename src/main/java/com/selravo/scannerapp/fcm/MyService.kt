package com.selravo.scannerapp.fcm

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

private const val TAG = "MyService"

class MyService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New token received")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            val intent = Intent()
            // The action is the package name, so receivers must register for that exact string.
            // The package is set too, so that only this app receives the payload.
            intent.action = applicationInfo.packageName
            intent.setPackage(applicationInfo.packageName)
            // Map.toString gives "{key=value, ...}" text, not JSON.
            intent.putExtra("message", remoteMessage.data.toString())
            sendBroadcast(intent)
        }
    }

}
