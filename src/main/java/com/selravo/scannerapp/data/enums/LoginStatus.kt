/*
 * Names the login stages; each raw string is a constructor argument only, never stored.
 */
package com.selravo.scannerapp.data.enums

enum class LoginStatus(rawValue: String) {
    Wait("wait"),
    Login("login"),
    FetchEvents("fetchEvents"),
    FetchTickets("fetchTickets")
}
