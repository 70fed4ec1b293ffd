/*
 * Room accessors for the ticket table: reads, inserts, devaluation and clearing.
 */
package com.selravo.scannerapp.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface TicketDao {
    @Query("SELECT * FROM ticket")
    fun getAll(): List<Ticket>

    @Query("SELECT * FROM ticket WHERE uid IN (:ticketIds)")
    fun loadAllByIds(ticketIds: IntArray): List<Ticket>

    /**
     * LIKE treats % and _ in number as wildcards.
     */
    @Query("SELECT * FROM ticket WHERE ticket.number LIKE :number Limit 1")
    fun findByNumber(number: String): Ticket?

    @Insert
    fun insertAll(vararg tickets: Ticket)

    @Insert
    fun insert(ticket: Ticket)

    @Delete
    fun delete(ticket: Ticket)

    /**
     * Only the stored row changes; Ticket objects already in memory keep their devalued value.
     */
    @Query("UPDATE ticket set devalued = :devalued WHERE uid LIKE :uid")
    fun devalueUpdate(devalued: Boolean, uid: Int)

    /**
     * Returns how many rows were removed.
     */
    @Query("DELETE FROM ticket")
    fun deleteFromTable() : Int
}
