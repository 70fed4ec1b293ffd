/*
 * Callback that hands the chosen ControlStation to its implementer.
 */
package com.selravo.scannerapp.interfaces

import com.selravo.scannerapp.data.ControlStation

interface ControlStationClickInterface {
    fun onControlStationSelected(controlStation: ControlStation)
}
