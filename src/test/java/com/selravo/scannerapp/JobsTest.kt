package com.selravo.scannerapp

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.selravo.scannerapp.data.DatabaseManager
import com.selravo.scannerapp.data.StaticAppData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class JobsTest : TestHost() {

    @Test
    fun job1_login() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val failed = login(main, "kasse", "falsch").get()
        idleUntil { failed.findViewById<View>(R.id.buttonLogin).isEnabled }
        assertEquals("Login fehlgeschlagen", dialog().message())

        failed.findViewById<EditText>(R.id.txtPassword).setText("geheim")
        failed.findViewById<View>(R.id.buttonLogin).performClick()
        assertEquals(EventSelectionActivity::class.java.name, nextStarted(failed).component!!.className)
        assertEquals("7", StaticAppData.organizationId)
        assertEquals(listOf("Winterkonzert", "Matinee"), StaticAppData.eventList.map { it.name })

        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("kasse", again.findViewById<EditText>(R.id.txtLoginName).text.toString())
        assertEquals("geheim", again.findViewById<EditText>(R.id.txtPassword).text.toString())
    }

    @Test
    fun job2_chooseEvent() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val login = login(main.get(), "kasse", "geheim")
        val selection = launch<EventSelectionActivity>(nextStarted(login.get())).get()
        val list = selection.findViewById<RecyclerView>(R.id.eventList)
        list.tap(0)
        idleUntil { selection.isFinishing }
        login.pause().resume()
        assertTrue(login.get().isFinishing)
        assertEquals(listOf("1000200030004000", "1000200030004001", "1000200030004002"),
            DatabaseManager.getDatabase(app).ticketDao().getAll().map { it.number })

        // an event the shop doesn't hold
        StaticAppData.eventList = listOf(StaticAppData.eventList[0].copy(eventId = 999))
        val other = Robolectric.buildActivity(EventSelectionActivity::class.java).setup().get()
        other.findViewById<RecyclerView>(R.id.eventList).tap(0)
        idleUntil { latestMessage() == app.getString(R.string.error_event_not_today) }

        other.onBackPressed()
        assertEquals(app.getString(R.string.goto_login), dialog().message())
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(StaticAppData.exitToLoginOnNextChance)
        main.pause().resume()
        assertEquals(LoginActivity::class.java.name, nextStarted(main.get()).component!!.className)
    }

    @Test
    fun job3_mainScreen() {
        val main = mainScreen().get()
        assertEquals(listOf("Eingang Nord", "Eingang Süd", "Ausgang"), StaticAppData.controlStations.map { it.name })
        assertEquals(3, main.findViewById<RecyclerView>(R.id.rvControlStations).adapter!!.itemCount)
        assertEquals(4, StaticAppData.ticketMap.size)
        assertFalse(main.findViewById<View>(R.id.offlineModeLabel).visibility == View.VISIBLE)

        main.onBackPressed()
        assertEquals(app.getString(R.string.goto_events), dialog().message())
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(EventSelectionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
