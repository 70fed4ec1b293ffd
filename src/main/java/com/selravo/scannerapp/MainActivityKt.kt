package com.selravo.scannerapp

private const val LOG_TAG = "MainActivity"

/**
 * Request codes for activity results; each must stay distinct.
 */
private const val REQUEST_TICKET_CAMERA_SCAN = 100
private const val REQUEST_ACTIVATE_NFC = 101
private const val REQUEST_UPDATE_APP = 102
