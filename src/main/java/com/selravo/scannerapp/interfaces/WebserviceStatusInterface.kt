package com.selravo.scannerapp.interfaces

import com.selravo.scannerapp.data.enums.WSTypeEnum

interface WebserviceStatusInterface {

    /**
     * On error, with [wsType].
     */
    fun onError(wsType: WSTypeEnum)

    /**
     * On finished.
     */
    fun onFinished()

    /**
     * On control station entry count received with [count].
     */
    fun onControlStationEntryCountReceived(count: Int?) {}

    /**
     * Default no-op body, like the count callback, so overriding is optional.
     */
    fun onUpdateApp() {}


}
