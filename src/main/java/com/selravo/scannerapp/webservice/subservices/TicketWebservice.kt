/*
 * Sends ticket lookups and ticket confirmations to the server, and passes lookup results to an
 * optional TicketStatusInterface. Each request method selects a service type with setService,
 * builds JSON parameters around the selected control station, and posts them with makePostCall.
 * The reply comes back through handleResponse with that service type, which decides what to do
 * with it. Lookup replies are converted with toPermission and sent to onResponse, failures go to
 * onError, and confirmation replies are ignored.
 */
package com.selravo.scannerapp.webservice.subservices

import android.content.Context
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.data.Ticket
import com.selravo.scannerapp.data.enums.ScanType
import com.selravo.scannerapp.data.enums.WSTypeEnum
import com.selravo.scannerapp.interfaces.TicketStatusInterface
import com.selravo.scannerapp.utils.Log
import com.selravo.scannerapp.webservice.WebserviceBase
import com.selravo.scannerapp.webservice.converter.toPermission
import org.json.JSONObject

private const val LOG_TAG = "TicketWebservice"

class TicketWebservice(private val context: Context, private val delegate: TicketStatusInterface? = null): WebserviceBase(context) {

    /**
     * Runs Ticket Check for Pre-Check aka Ticket-Check
     *
     * @param ticketNumber as String - The scanned Ticket number
     */
    fun check(ticketNumber: String) {
        // setService must run before makePostCall so that handleResponse receives the reply as
        // GET_TICKET_SCAN_INFO.
        setService(WSTypeEnum.GET_TICKET_SCAN_INFO)
        val parmsData = JSONObject()
        parmsData.put("controlStation", StaticAppData.selectedControlStation.id)
        // toLong throws NumberFormatException if the scanned text is not a plain decimal number,
        // and then nothing is posted.
        parmsData.put("ticketNumber", ticketNumber.toLong())
        makePostCall(parmsData)
    }

    /**
     * Called when the Scan of the Ticket is done and it should be confirmed (e.g. Devalue Ticket)
     */
    fun confirmTicket(ticket: Ticket, scanType: ScanType) {
        setService(WSTypeEnum.DEVALUE_TICKET)

        val parmsData = JSONObject()
        parmsData.put("controlStation", StaticAppData.selectedControlStation.id)
        parmsData.put("ticketNumber", ticket.number)
        parmsData.put("scanType", scanType.type)
        // selectedEvent must be set before a ticket is confirmed, or the !! throws a
        // NullPointerException.
        parmsData.put("event", StaticAppData.selectedEvent!!.eventId)

        makePostCall(parmsData)
    }

    override fun handleResponse(success: Boolean, service: WSTypeEnum, response: JSONObject?) {
        when (service) {
            WSTypeEnum.CHECK_TICKET, WSTypeEnum.GET_TICKET_SCAN_INFO -> {
                if (!success || response == null) {
                    // Uses the server's error text if the reply has one, or else the fixed
                    // fallback message; without a delegate the failure is dropped.
                    delegate?.onError(response?.optString("error", null) ?: "Ticket nicht gefunden.")
                    return
                }

                delegate?.onResponse(response.toPermission())
            }
            WSTypeEnum.DEVALUE_TICKET -> {
                // Do nothing
            }
            else -> {
                Log.w(LOG_TAG, "Service called that is not part of this sub-service. This could be an error.")
            }
        }
    }
}
