/*
 * Turns web-service JSON into the app's Ticket, Event and Permission objects, and fills the shared
 * control-station list and ticket map in StaticAppData. Ticket JSON arrives in three shapes: a
 * shop ticket, a cached ticket, and a ticket nested in a permission answer. Each shape has its own
 * field names, but every one sets the uid from the hashCode of the ticket number. The two save
 * functions first clear their shared collection and then add each array entry in its own try
 * block, so one entry that fails to parse is logged and skipped while the rest are kept.
 */
package com.selravo.scannerapp.webservice.converter

import com.selravo.scannerapp.data.ControlStation
import com.selravo.scannerapp.data.Event
import com.selravo.scannerapp.data.Permission
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.data.Ticket
import com.selravo.scannerapp.utils.Log
import org.json.JSONObject

private const val LOG_TAG = "WebObjectConverter"

/**
 * Builds a ticket from the shop shape. A missing or null ticketId or eventName makes getString
 * throw a JSONException, and the other fields fall back to an empty string.
 */
fun JSONObject.toTicket(): Ticket {
    val ticketNumber = getString("ticketId")
    val seat = optString("seatPosition", "")
    val block = optString("blockName", "")
    val eventName = getString("eventName")
    val owner = optString("buyerName", "")
    val pricingType = optString("pricingType", "")

    // The stage is always empty in this shape. The id is the number's hash in every shape, so that
    // the stored tickets keep apart and devalueUpdate finds the row of a checked ticket.
    return Ticket(
        uid = ticketNumber.hashCode(),
        number = ticketNumber,
        owner = owner,
        event = eventName,
        stage = "",
        block = block,
        type = pricingType,
        seat = seat,
        isOfflineTicket = false,
        devalued = false
    )
}

/**
 * Reads the cached shape. Only stage and block are optional here, and any other missing field
 * throws, which saveTicketsToMap catches for each entry.
 */
fun JSONObject.toCachedTicket(): Ticket {
    val ticketNumber = getString("number")
    val stage = optString("stage", "")
    val block = optString("block", "")
    val type = getString("type")
    val owner = getString("owner")
    val seat = getString("seat")
    val eventName = getString("eventName")

    return Ticket(
        uid = ticketNumber.hashCode(),
        number = ticketNumber,
        owner = owner,
        event = eventName,
        stage = stage,
        block = block,
        type = type,
        seat = seat,
        isOfflineTicket = false,
        devalued = false
    )
}

/**
 * The caller supplies internalId, and it becomes runningId. EventsWebservice passes the array
 * position plus one, so the first event gets 1. The organization and location ids are read as Long
 * and the block and event ids as Int, and getLong and getInt throw if a value is missing or is not
 * a number.
 */
fun JSONObject.toEvent(internalId: Int): Event {
    val organizationId = getLong("organizationId")
    val blockId = getInt("blockId")
    val eventId = getInt("eventId")
    val locationId = getLong("locationId")
    val locationName = getString("locationName")
    val enteringTime = getString("eventEnteringTime")
    val eventStatus = optString("eventStatus", "")
    val date = getString("eventDate")
    val time = getString("eventTime")
    val name = optString("eventName", "")

    return Event(
        runningId = internalId,
        organizationId = organizationId,
        blockId = blockId,
        eventId = eventId,
        locationId = locationId,
        name = name,
        locationName = locationName,
        eventEnteringTime = enteringTime,
        eventStatus = eventStatus,
        eventDate = date,
        eventTime = time
    )
}

fun JSONObject.toPermission(): Permission {
    val title = getString("title")
    val image = getString("image")
    val permitted = getBoolean("permitted")
    val message = optString("message", "")
    // Both checks are needed: a missing key and a JSON null each give a Permission whose ticket is
    // null instead of throwing.
    val ticket = if (this.has("ticket") && !this.isNull("ticket")) {
        val ticketObj = getJSONObject("ticket")
        var ticketNumber: String
        var stage: String
        var block: String
        var type: String
        var owner: String
        var wasScannedBefore = false

        // isNull is also true when the key is missing, so only a non-null "ticketnumber" picks
        // this branch. In that shape the owner is read from "name" and the ticket is marked as an
        // offline ticket.
        if (!ticketObj.isNull("ticketnumber")) {
            // scanned before
            ticketNumber = ticketObj.getString("ticketnumber")
            stage = ticketObj.optString("stage", "")
            block = ticketObj.optString("block", "")
            type = ticketObj.getString("type")
            owner = ticketObj.getString("name")

            wasScannedBefore = true
        } else {
            ticketNumber = ticketObj.getString("number")
            stage = ticketObj.optString("stage", "")
            block = ticketObj.optString("block", "")
            type = ticketObj.getString("type")
            owner = ticketObj.getString("owner")
        }

        // Event and seat use the same keys in both nested shapes and default to an empty string.
        val eventName = ticketObj.optString("event", "")
        val seat = ticketObj.optString("seat", "")

        Ticket(
            uid = ticketNumber.hashCode(),
            number = ticketNumber,
            owner = owner,
            event = eventName,
            stage = stage,
            block = block,
            type = type,
            seat = seat,
            isOfflineTicket = wasScannedBefore,
            devalued = false
        )
    } else {
        null
    }

    return Permission(
        title = title,
        image = image,
        permitted = permitted,
        message = message,
        ticket = ticket
    )
}

/**
 * Clearing first means the list holds only this response's stations; with no "controlStations"
 * array it stays empty.
 */
fun JSONObject.saveControlStations() {
    StaticAppData.controlStations.clear()
    val array = optJSONArray("controlStations")
    var saved = 0
    if (array != null) {
        for (i in 0 until array.length()) {
            try {
                val controlStation = array.getJSONObject(i)
                // The id comes as a string and is parsed. A value such as "12" gives 12, while a
                // non-numeric value throws NumberFormatException, which is caught below and skips
                // that station.
                val id = controlStation.getString("id").toInt()
                val name = controlStation.getString("name")
                val index = controlStation.getInt("index")
                // Only the number 1 counts as an exit scan. A missing key gives 0, and any other
                // value such as 2 gives false.
                val exitScan = controlStation.optInt("exit_scan", 0) == 1
                StaticAppData.controlStations.add(ControlStation(id, name, index, exitScan))
                saved++
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Could not save control station", e)
            }
        }
    }
    // Sorting after all stations are added puts the list in index order rather than array order;
    // sortBy is stable, so equal indexes keep their array order.
    StaticAppData.controlStations.sortBy { it.index }
    Log.d(LOG_TAG, "Saved $saved control stations")
}

/**
 * Clears the map and fills it from the "tickets" array in the cached shape, keyed by ticket
 * number. If a number appears twice, the later entry replaces the earlier one.
 */
fun JSONObject.saveTicketsToMap() {
    StaticAppData.ticketMap.clear()
    val array = optJSONArray("tickets")
    var saved = 0
    if (array != null) {
        for (i in 0 until array.length()) {
            try {
                val ticketJson = array.getJSONObject(i)
                val ticket = ticketJson.toCachedTicket()
                StaticAppData.ticketMap[ticket.number] = ticket
                saved++
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Could not save ticket to map", e)
            }
        }
    }
    StaticAppData.controlStations.sortBy { it.index }
    Log.d(LOG_TAG, "Saved $saved control stations")
}
