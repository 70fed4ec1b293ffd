/*
 * Room database with ticket and scan tables, schema version 1, exposing one DAO for each.
 */
package com.selravo.scannerapp.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Ticket::class, Scan::class], version = 1)
abstract class TicketDatabase : RoomDatabase() {
    abstract fun ticketDao(): TicketDao
    abstract fun scanDao(): ScanDao
}
