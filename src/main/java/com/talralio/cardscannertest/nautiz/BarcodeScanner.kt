/*
 * Talks to a device barcode service through broadcast intents and passes each scanned code to an
 * OnScanInterface. startBCRService stores the listener, registers this receiver for scan results
 * and scan timeouts, broadcasts the engine start and sets the output mode. stopBCRService
 * unregisters the receiver and broadcasts the engine stop. onReceive removes newlines from the
 * scanned text before calling onScan, and only logs timeouts.
 */
package com.talralio.cardscannertest.nautiz

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

class BarcodeScanner(var context: Context) : BroadcastReceiver() {
    /**
     * Set only by startBCRService; if a scan arrives before that, reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onScanListener: OnScanInterface

    private fun setBarCodeOutputMode(mode: String) {
        val barcodesettingintent = Intent()
        barcodesettingintent.action = ACTION_BARCODE_OUTPUTTYPE
        barcodesettingintent.putExtra(EXTRA_BARCODE_TYPE, mode)
        context.sendBroadcast(barcodesettingintent)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            // A null intent throws a NullPointerException instead of being ignored.
            throw NullPointerException()
        } else {
            if (intent.action == ACTION_BARCODE) {
                val barcode = intent.getStringExtra(EXTRA_BARCODE)
                // Intents without the barcode extra are dropped, and no callback is made.
                if (barcode != null) {
                    // Removes every line feed, so "12345\n" becomes "12345".
                    val barcodeData = barcode.replace("\n", "")
                    Log.d(LOG_TAG, "Scanned $barcodeData")
                    onScanListener.onScan(barcodeData)
                }
            } else if (intent.action == ACTION_BARCODE_SCAN_TIMEOUT) {
                Log.d(LOG_TAG, "Receive scan timeout event")
            }
        }
    }

    fun startBCRService(onScanListener: OnScanInterface) {
        this.onScanListener = onScanListener
        context.registerReceiver(this, IntentFilter(ACTION_BARCODE))
        context.registerReceiver(this, IntentFilter(ACTION_BARCODE_SCAN_TIMEOUT))
        context.sendBroadcast(Intent(ACTION_START_BCR_ENGINE))
        setBarCodeOutputMode("1")
    }

    fun stopBCRService() {
        // A single unregisterReceiver call removes both registrations made in startBCRService.
        context.unregisterReceiver(this)
        context.sendBroadcast(Intent(ACTION_STOP_BCR_ENGINE))
        Log.d(LOG_TAG, "Stopped Scanner")
    }

    private val LOG_TAG = "BarCode Scanner"

    /** BARCODE - Output type  */
    private val ACTION_BARCODE_OUTPUTTYPE = "com.barcodeservice.settings.output.type"
    private val EXTRA_BARCODE_TYPE = "OUTPUT_TYPE"

    /** BARCODE - Data handling  */
    private val ACTION_BARCODE = "com.barcodeservice.broadcast.string"
    private val EXTRA_BARCODE = "barcodedata"

    /** BARCODE - Start/Stop scan engine  */
    private val ACTION_START_BCR_ENGINE = "com.barcodeservice.on"
    private val ACTION_STOP_BCR_ENGINE = "com.barcodeservice.off"

    /** BARCODE - Trigger, virtual button and beep sound  */
    private val ACTION_TRIGGER_ON = "com.barcodeservice.start.scan"
    private val ACTION_TRIGGER_OFF = "com.barcodeservice.stop.scan"
    private val ACTION_HIDE_SOFT_BTN = "com.barcodeservice.settings.virtualbutton.off"
    private val ACTION_BEEP_SOUND_OFF = "com.barcodeservice.settings.beepsound.off"

    /** BARCODE - Check scantimeout */
    private val ACTION_BARCODE_SCAN_TIMEOUT = "com.barcodeservice.scan.result.timeout"

}
