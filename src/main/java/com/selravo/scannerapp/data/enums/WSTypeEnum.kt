/*
 * Names the webservice calls, each paired with its exact request string in type;
 * WebserviceStatusInterface.onError receives one of these to say which call failed.
 */
package com.selravo.scannerapp.data.enums

enum class WSTypeEnum(val type: String) {
    INIT_SCANNER("initScanner"),
    UPDATE_CONTROL_STATIONS("updateControlStations"),
    CHECK_TICKET("checkTicketNumber"),
    DEVALUE_TICKET("devalueTicket"),
    UPDATE_CONTROL_STATION_ENTRY_COUNT("updateControlStationEntryCount"),
    UPDATE_TICKET_COUNT("updateTicketCount"),
    FETCH_EVENTS("fetchEvents"),
    FETCH_SHOP_TICKETS("fetchShopTickets"),
    CHECK_SHOP_TICKET("checkShopTicket"),
    LOGIN("login"),
    GET_TICKET_SCAN_INFO("getTicketScanInfo"),
    DEVALUE_TICKETS("devalueTickets")
}
