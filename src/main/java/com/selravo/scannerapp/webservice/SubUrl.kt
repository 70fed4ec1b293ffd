/*
 * Maps each shop backend operation to the path appended to the backend base URL before the query
 * string.
 */
package com.selravo.scannerapp.webservice

enum class SubUrl(val serviceUrl: String) {
    Login("/shopbackend/api/v1/organization/getByUser"),
    Events("/shop/rest//eventlist/getevents"),
    FetchTickets("/shopbackend/api/v1/event/getTicketsByEventId"),
    FetchTicket("/shopbackend/api/v1/event/getTicketById")
}
