/*
 * Room-generated accessors for the scan table.
 */
package com.selravo.scannerapp.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ScanDao {
    @Query("SELECT * FROM scan")
    fun getAll(): List<Scan>

    /**
     * LIKE treats % and _ in the number as wildcards, and at most one match is returned.
     */
    @Query("SELECT * FROM scan WHERE ticketNumber LIKE :number Limit 1")
    fun findByNumber(number: String): Scan?

    @Insert
    fun insertAll(vararg scans: Scan)

    @Insert
    fun insert(scan: Scan)

    @Delete
    fun delete(scan: Scan)

    /**
     * Returns how many rows were removed.
     */
    @Query("DELETE FROM scan")
    fun deleteFromTable() : Int
}
