/*
 * Follows offline mode end to end. The label appears once the network goes, and a devalued ticket
 * is queued as a Scan row in Room. A sync removes only the scans the server has confirmed.
 * Reconnecting shows an Online toast, hides the label and uploads whatever remains. The test then
 * destroys the screen and waits for the connectivity timer's thread to end.
 */
package com.selravo.scannerapp

import android.view.View
import com.selravo.scannerapp.data.DatabaseManager
import com.selravo.scannerapp.data.Scan
import com.selravo.scannerapp.data.StaticAppData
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
        val controller = mainScreen()
        val main = controller.get()
        selectStation(main, "Eingang Nord")
        val label = main.findViewById<View>(R.id.offlineModeLabel)
        // setOnline only changes the shadow connectivity, and the screen's timer notices it later,
        // so the label is awaited.
        setOnline(false)
        idleUntil { label.visibility == View.VISIBLE }

        main.handleTicketNumber("4711000003", ScanType.MANUAL_INPUT)
        launch<TicketDetailActivity>(nextStarted(main)).get().findViewById<View>(R.id.btnDevalue).performClick()
        val scans = DatabaseManager.getDatabase(app).scanDao()
        assertEquals(listOf("4711000003"), scans.getAll().map { it.ticketNumber })
        assertTrue(DatabaseManager.getDatabase(app).ticketDao().findByNumber("4711000003")!!.devalued)

        // the scans stay until the server confirms them; one stored meanwhile stays for the next sync
        main.syncScansWithWebservice()
        // Right after the call the scan is still there, because the server has not answered yet.
        assertEquals(listOf("4711000003"), scans.getAll().map { it.ticketNumber })
        scans.insert(Scan("4711000001", ScanType.MANUAL_INPUT.type, StaticAppData.selectedEvent!!.eventId, "1"))
        // Once the answer arrives only the confirmed scan is deleted, and the one inserted
        // meanwhile remains.
        idleUntil { scans.getAll().map { it.ticketNumber } == listOf("4711000001") }

        setOnline(true)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Online" }
        assertEquals(View.INVISIBLE, label.visibility)
        idleUntil { scans.getAll().isEmpty() }
        assertTrue(serverSaysDevalued("4711000003") && serverSaysDevalued("4711000001"))

        // the connectivity timer ends with the screen
        controller.pause().stop().destroy()
        // java.util.Timer names its threads Timer-N, so when none is left the screen's timer has
        // been cancelled.
        idleUntil { Thread.getAllStackTraces().keys.none { it.name.startsWith("Timer-") } }
    }
}
