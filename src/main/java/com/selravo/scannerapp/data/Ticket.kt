/*
 * Room entity for tickets, keyed by uid and Serializable; devalued is its only mutable field, set
 * in place or through TicketDao.devalueUpdate.
 */
package com.selravo.scannerapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity
data class Ticket(
    @PrimaryKey val uid: Int,
    val number: String,
    val owner: String,
    val event: String?,
    val stage: String?,
    val block: String?,
    val type: String,
    val seat: String?,
    val isOfflineTicket: Boolean,
    var devalued: Boolean
):Serializable
