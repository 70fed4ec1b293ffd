/*
 * Callback that BarcodeScanner uses to deliver each scanned code, with newlines already removed.
 */
package com.talralio.cardscannertest.nautiz

interface OnScanInterface {
    fun onScan(barcode: String)
}
