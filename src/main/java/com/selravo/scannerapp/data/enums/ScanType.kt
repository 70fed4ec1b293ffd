/*
 * Names the input methods for a scan, each with a German display label in type.
 */
package com.selravo.scannerapp.data.enums

enum class ScanType(val type: String) {
    NFC("Nfc"),
    MANUAL_INPUT("manuelle Eingabe"),
    QR("QR Code"),
    BARCODE("Barcode"),
    NFC_CARD("NFC Karte")
}
