/*
 * Loads the tickets of one event from the shop backend with a GET, passing the event id as
 * "eventid". Each entry of the "tickets" array is converted with toTicket and added both to
 * StaticAppData.tickets and to ticketMap, keyed by ticket number. After the loop the delegate is
 * told the call finished. A failed call, a null body or a missing "tickets" array goes to onError
 * instead.
 */
package com.selravo.scannerapp.webservice.subservices

import android.content.Context
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.data.enums.WSTypeEnum
import com.selravo.scannerapp.interfaces.TicketStatusInterface
import com.selravo.scannerapp.interfaces.WebserviceStatusInterface
import com.selravo.scannerapp.webservice.HttpMethod
import com.selravo.scannerapp.webservice.SubUrl
import com.selravo.scannerapp.webservice.WebserviceBase
import com.selravo.scannerapp.webservice.converter.toTicket
import org.json.JSONObject
import java.util.HashMap

class ShopTicketWebservice(private val context: Context, private val delegate: WebserviceStatusInterface,
                           private val ticketStatusDelegate: TicketStatusInterface? = null): WebserviceBase(context) {

    fun fetchShopTickets(eventId: String) {
        setService(WSTypeEnum.FETCH_SHOP_TICKETS)

        val params = HashMap<String, String>()
        params["eventid"] = eventId

        this.makeShopBackendCall(params, SubUrl.FetchTickets, HttpMethod.Get)
    }

    override fun handleResponse(success: Boolean, service: WSTypeEnum, response: JSONObject?) {

        // Only the ticket-fetch service type is handled; for any other type neither delegate
        // method is called.
        if (service == WSTypeEnum.FETCH_SHOP_TICKETS) {
            if (success && response != null && response.has("tickets")) {

                val ticketArray = response.getJSONArray("tickets")
                for (i in 0 until ticketArray.length()) {
                    val ticket = ticketArray.getJSONObject(i).toTicket()
                    StaticAppData.tickets.add(ticket)
                    // The map is keyed by ticket number, so a repeated number replaces the earlier
                    // map entry, while the list keeps every ticket that was added.
                    StaticAppData.ticketMap[ticket.number] = ticket
                }
                delegate.onFinished()
            } else {
                // error
                delegate.onError(service)
            }
        }
    }
}
