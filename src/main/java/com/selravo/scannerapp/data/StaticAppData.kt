/*
 * Process-wide mutable state shared across screens, holding the session's organization, stations,
 * events and loaded tickets.
 */
package com.selravo.scannerapp.data

import com.selravo.scannerapp.data.enums.ScreenStatus

object StaticAppData {

    /**
     * Reading any lateinit field before it is assigned throws.
     */
    lateinit var organizationId: String
    lateinit var screenStatus: ScreenStatus
    lateinit var selectedControlStation: ControlStation
    val controlStations = ArrayList<ControlStation>()
    lateinit var eventList: List<Event>
    var selectedEvent: Event? = null
    var tickets = ArrayList<Ticket>()
    var ticketMap = HashMap<String,Ticket>()
    var exitToLoginOnNextChance = false
}
