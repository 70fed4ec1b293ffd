/*
 * One event, as listed by EventListAdapter. Date and time are kept as strings, and eventDate is
 * matched there by its leading text.
 */
package com.selravo.scannerapp.data

import java.io.Serializable

data class Event(
    val runningId: Int,
    val organizationId: Long,
    val blockId: Int,
    val eventId: Int,
    val locationId: Long,
    val name: String,
    val locationName: String,
    val eventEnteringTime: String,
    val eventStatus: String,
    val eventDate: String,
    val eventTime: String
): Serializable
