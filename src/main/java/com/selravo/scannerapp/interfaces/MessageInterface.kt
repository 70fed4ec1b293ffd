/*
 * Callback that receives one message as a plain string.
 */
package com.selravo.scannerapp.interfaces

interface MessageInterface {

    fun onMessageReceived(message: String)

}
