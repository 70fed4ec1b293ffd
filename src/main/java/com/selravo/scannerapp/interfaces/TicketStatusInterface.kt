package com.selravo.scannerapp.interfaces

import com.selravo.scannerapp.data.Permission

/**
 * Reports a ticket check as an error text or a Permission.
 */
interface TicketStatusInterface {

    /**
     * On error, with [message].
     */
    fun onError(message: String)

    /**
     * On response, with [permission].
     */
    fun onResponse(permission: Permission)

}
