/*
 * Builds the Room TicketDatabase on the first request and returns that instance on later calls.
 * Main-thread queries are allowed, and schema changes drop data.
 */
package com.selravo.scannerapp.data

import android.content.Context

import androidx.room.Room

object DatabaseManager {

    var db: TicketDatabase? = null

    fun getDatabase(context: Context): TicketDatabase {
        if (db == null)
            db = Room.databaseBuilder(context, TicketDatabase::class.java, "ticketDatabase")
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()
        return db!!
    }

}
