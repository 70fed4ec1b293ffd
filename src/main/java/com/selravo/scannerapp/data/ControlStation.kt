/*
 * Plain value type for one control station, shown by ControlStationAdapter.
 */
package com.selravo.scannerapp.data

data class ControlStation(
    val id: Int,
    val name: String,
    val index: Int,
    val exitScan: Boolean,
)
