package com.selravo.scannerapp.interfaces

import com.selravo.scannerapp.data.Event

/**
 * Delegate notified with the chosen Event through onEventSelected.
 */
interface EventListDelegateInterface {

    /**
     * On event selected, with [event].
     */
    fun onEventSelected(event: Event)

}
