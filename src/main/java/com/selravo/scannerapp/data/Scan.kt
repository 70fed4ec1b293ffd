/*
 * Room table of scans keyed by ticket number, allowing one row per ticket.
 */
package com.selravo.scannerapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Scan(
    @PrimaryKey val ticketNumber: String,
    val scanType: String,
    val event: Int,
    val controlStation: String
    )
