package com.selravo.scannerapp

import android.view.View
import com.selravo.scannerapp.data.DatabaseManager
import com.selravo.scannerapp.data.enums.ScanType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/**
 * In a class (and so a JVM) of its own: MainActivity's connectivity timer outlives its test and
 * would answer for an earlier activity.
 */
class OfflineSyncTest : TestHost() {

    @Test
    fun job11_offlineSync() {
        val main = mainScreen().get()
        selectStation(main, "Eingang Nord")
        val label = main.findViewById<View>(R.id.offlineModeLabel)
        setOnline(false)
        idleUntil { label.visibility == View.VISIBLE }

        main.handleTicketNumber("4711000003", ScanType.MANUAL_INPUT)
        launch<TicketDetailActivity>(nextStarted(main)).get().findViewById<View>(R.id.btnDevalue).performClick()
        val scans = DatabaseManager.getDatabase(app).scanDao()
        assertEquals(listOf("4711000003"), scans.getAll().map { it.ticketNumber })
        assertTrue(DatabaseManager.getDatabase(app).ticketDao().findByNumber("4711000003")!!.devalued)

        setOnline(true)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Online" }
        assertEquals(View.INVISIBLE, label.visibility)
        assertTrue(scans.getAll().isEmpty())
        idleUntil { serverSaysDevalued("4711000003") }
    }
}
