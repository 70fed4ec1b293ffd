/*
 * Checks the app's parsing and service rules in isolation, mostly by feeding JSON straight to
 * converters and handleResponse. The cases cover which fields the converters require or default,
 * how control stations are filtered and ordered, and how query strings are encoded. They also
 * cover the one-call-at-a-time guard of a ticket check and how ticket detail and event rows render
 * edge cases. Service callbacks are recorded as short strings in seen, so each test can assert
 * their exact order.
 */
package com.selravo.scannerapp

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.selravo.scannerapp.data.ControlStation
import com.selravo.scannerapp.data.Event
import com.selravo.scannerapp.data.Permission
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.data.Ticket
import com.selravo.scannerapp.data.enums.ScanType
import com.selravo.scannerapp.data.enums.WSTypeEnum
import com.selravo.scannerapp.interfaces.TicketStatusInterface
import com.selravo.scannerapp.interfaces.WebserviceStatusInterface
import com.selravo.scannerapp.webservice.WebserviceBase
import com.selravo.scannerapp.webservice.converter.saveControlStations
import com.selravo.scannerapp.webservice.converter.toCachedTicket
import com.selravo.scannerapp.webservice.converter.toEvent
import com.selravo.scannerapp.webservice.converter.toPermission
import com.selravo.scannerapp.webservice.converter.toTicket
import com.selravo.scannerapp.webservice.subservices.LoginWebservice
import com.selravo.scannerapp.webservice.subservices.TicketWebservice
import com.selravo.scannerapp.webservice.subservices.UpdateWebservice
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

class RulesTest : TestHost() {

    /**
     * Filled in call order by delegate, shared by the login and update tests.
     */
    private val seen = mutableListOf<String>()
    private val delegate = object : WebserviceStatusInterface {
        override fun onError(wsType: WSTypeEnum) { seen += "error" }
        override fun onFinished() { seen += "finished" }
        override fun onControlStationEntryCountReceived(count: Int?) { seen += "count $count" }
        override fun onUpdateApp() { seen += "updateApp" }
    }

    @Test
    fun toPermissionReadsBothTicketShapesAndNone() {
        // The current shape copies number, owner, type, event and seat, and leaves stage and block
        // empty. The uid is the number's hashCode and a missing message reads as empty.
        val fresh = JSONObject("""{"title":"T","image":"ticket_status_permitted","permitted":true,
            "ticket":{"number":"12","owner":"O","type":"Y","event":"E","seat":"Reihe 1, Sitz 2"}}""").toPermission()
        assertEquals(Ticket("12".hashCode(), "12", "O", "E", "", "", "Y", "Reihe 1, Sitz 2", false, false), fresh.ticket)
        assertEquals("", fresh.message)

        // The older shape takes number and owner from ticketnumber and name, ignores the null
        // number key and sets the first boolean flag.
        val before = JSONObject("""{"title":"T","image":"ticket_status_denied","permitted":false,"message":"M",
            "ticket":{"ticketnumber":"12","name":"O","type":"Y","number":null}}""").toPermission()
        assertEquals(Ticket("12".hashCode(), "12", "O", "", "", "", "Y", "", true, false), before.ticket)

        // A null ticket gives no ticket, while leaving out permitted and ticket throws.
        assertNull(JSONObject("""{"title":"T","image":"I","permitted":false,"ticket":null}""").toPermission().ticket)
        assertThrows(JSONException::class.java) { JSONObject("""{"title":"T","image":"I"}""").toPermission() }
    }

    @Test
    fun convertersRequireTheirFields() {
        // toTicket needs ticketId and eventName, and a missing owner reads as empty.
        assertEquals("", JSONObject("""{"ticketId":"1","eventName":"E"}""").toTicket().owner)
        assertThrows(JSONException::class.java) { JSONObject("""{"ticketId":"1"}""").toTicket() }
        assertThrows(JSONException::class.java) {
            // These four keys are not enough for toCachedTicket, which throws for the one it
            // lacks.
            JSONObject("""{"number":"1","type":"T","owner":"O","eventName":"E"}""").toCachedTicket()
        }
        val event = JSONObject("""{"organizationId":7,"blockId":1,"eventId":5,"locationId":3,"locationName":"L",
            "eventEnteringTime":"18:00","eventDate":"01.01.2027","eventTime":"19:00"}""")
        // The id comes from the argument, and the missing name and other optional strings read as
        // empty. eventDate is required.
        assertEquals(Event(4, 7, 1, 5, 3, "", "L", "18:00", "", "01.01.2027", "19:00"), event.toEvent(4))
        event.remove("eventDate")
        assertThrows(JSONException::class.java) { event.toEvent(4) }
    }

    @Test
    fun saveControlStationsSkipsBadIdsAndSortsByIndex() {
        // The id "x" is not numeric, so that station is dropped. The rest are sorted by index, and
        // exit_scan 1 becomes true while a missing one becomes false.
        JSONObject("""{"controlStations":[{"id":"2","name":"B","index":2},{"id":"x","name":"bad","index":0},
            {"id":"1","name":"A","index":1,"exit_scan":1}]}""").saveControlStations()
        assertEquals(listOf(ControlStation(1, "A", 1, true), ControlStation(2, "B", 2, false)), StaticAppData.controlStations)
        // An object without controlStations empties the list rather than keeping the old stations.
        JSONObject("{}").saveControlStations()
        assertTrue(StaticAppData.controlStations.isEmpty())
    }

    @Test
    fun getDataStringEncodesTheQuery() {
        // A local subclass exposes the protected getDataString, and an empty handleResponse is
        // enough because nothing is requested.
        class Probe(context: Context) : WebserviceBase(context) {
            override fun handleResponse(success: Boolean, service: WSTypeEnum, response: JSONObject?) {}
            fun query(params: HashMap<String, String>) = getDataString(params)
        }
        // Values are form-encoded after a leading ?, so the space becomes + and & becomes %26. No
        // parameters give an empty string.
        assertEquals("?id=a+b%26c", Probe(app).query(hashMapOf("id" to "a b&c")))
        assertEquals("", Probe(app).query(HashMap()))
    }

    @Test
    fun aServiceAnswersEachCallOnce() {
        val answers = mutableListOf<String>()
        // Each call to check gets exactly one answer through this interface, recorded in order.
        val check = TicketWebservice(app, object : TicketStatusInterface {
            override fun onError(message: String) { answers += "error" }
            override fun onResponse(permission: Permission) { answers += "answer" }
        })
        StaticAppData.selectedControlStation = ControlStation(1, "A", 1, false)
        check.check("4711000001")
        // Because the first call is still running, this one is answered by onError before the
        // first answer arrives, which is why "error" comes first.
        check.check("4711000001") // refused while the first call runs
        idleUntil { "answer" in answers }
        check.check("4711000001") // runs again once answered
        idleUntil { answers.size == 3 }
        // The pause gives a late duplicate answer time to arrive before the exact list is
        // asserted.
        Thread.sleep(500) // time for an answer too many
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("error", "answer", "answer"), answers)
    }

    @Test
    fun loginAnswers() {
        val login = LoginWebservice(app, delegate)
        // handleResponse is called directly, without a request, to see how each answer maps onto
        // the delegate.
        login.handleResponse(true, WSTypeEnum.LOGIN, JSONObject("""{"resultState":"SUCCESS","organizationId":"9"}"""))
        assertEquals("9", StaticAppData.organizationId)
        login.handleResponse(true, WSTypeEnum.LOGIN, JSONObject("""{"resultState":"ERROR"}"""))
        login.handleResponse(false, WSTypeEnum.LOGIN, null)
        login.handleResponse(true, WSTypeEnum.LOGIN, JSONObject("""{"resultState":"LOCKED"}"""))
        // Only SUCCESS reports finished and stores the organization id. ERROR and a failed call
        // report errors, and LOCKED gives no callback at all.
        assertEquals(listOf("finished", "error", "error"), seen)
    }

    @Test
    fun updateAnswers() {
        val update = UpdateWebservice(app, delegate)
        update.handleResponse(true, WSTypeEnum.INIT_SCANNER, JSONObject("""{"error":"updateApp"}"""))
        update.handleResponse(true, WSTypeEnum.UPDATE_CONTROL_STATION_ENTRY_COUNT, JSONObject("""{"count":4}"""))
        update.handleResponse(true, WSTypeEnum.UPDATE_CONTROL_STATION_ENTRY_COUNT, JSONObject("{}"))
        update.handleResponse(false, WSTypeEnum.INIT_SCANNER, null)
        // An updateApp error goes to onUpdateApp and a missing count arrives as null. A failed
        // call reports an error.
        assertEquals(listOf("updateApp", "count 4", "count null", "error"), seen)
    }

    @Test
    fun ticketDetailSplitsTheSeatAndHidesEmptyRows() {
        // Starts the detail screen with a permitted Permission around the given ticket, or around
        // none.
        fun detail(ticket: Ticket?) = Robolectric.buildActivity(TicketDetailActivity::class.java,
            Intent(app, TicketDetailActivity::class.java)
                .putExtra(EXTRA_PERMISSION, Permission("T", "ticket_status_permitted", true, null, ticket))
                .putExtra(EXTRA_SCAN_TYPE, ScanType.QR)).setup().get()
        fun ticket(stage: String, block: String, seat: String) = Ticket(1, "123456789", "O", "E", stage, block, "Y", seat, false, false)

        // The stage string "null" and an empty block hide both of their rows. A seat text that
        // does not split into row and seat shows dashes in both, while the row header stays
        // visible.
        val standing = detail(ticket("null", "", "Stehplatz"))
        assertEquals(listOf("-", "-"), listOf(text(standing, R.id.tvRow), text(standing, R.id.tvSeat)))
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE),
            listOf(R.id.tvStageHeader, R.id.tvStage, R.id.tvBlockHeader, R.id.tvBlock, R.id.tvRowHeader)
                .map { standing.findViewById<View>(it).visibility })
        // With no message the message view stays invisible but keeps its space.
        assertEquals(View.INVISIBLE, standing.findViewById<View>(R.id.tvTicketMessage).visibility)

        // An empty seat hides the row header and the seat, while the given stage stays visible.
        val noSeat = detail(ticket("S", "B", ""))
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE),
            listOf(R.id.tvStage, R.id.tvRowHeader, R.id.tvSeat).map { noSeat.findViewById<View>(it).visibility })

        // Without a ticket the button offers cancel instead of devalue.
        assertEquals(app.getString(R.string.cancel_season), text(detail(null), R.id.btnDevalue))
    }

    @Test
    fun eventRowsPadTheCounterAndWhitenOtherDays() {
        // Event 7 is dated today and event 123 is on another day. Counters are zero-padded to at
        // least two digits, and only rows for other days get a white background.
        val today = SimpleDateFormat("dd.MM.yyyy").format(Date())
        StaticAppData.eventList = listOf(Event(7, 1, 1, 1, 1, "A", "L", "", "", "$today", "19:00"),
            Event(123, 1, 1, 2, 1, "B", "L", "", "", "01.01.2000", "19:00"))
        val list = Robolectric.buildActivity(EventSelectionActivity::class.java).setup().get()
            .findViewById<RecyclerView>(R.id.eventList)
        // The second row exists only after layout runs on the looper.
        idleUntil { list.findViewHolderForAdapterPosition(1) != null }
        fun counter(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.counterLabel)
        assertEquals("07", (counter(0) as android.widget.TextView).text)
        assertEquals("123", (counter(1) as android.widget.TextView).text)
        assertNotEquals(Color.WHITE, (counter(0).background as ColorDrawable).color)
        assertEquals(Color.WHITE, (counter(1).background as ColorDrawable).color)
    }
}
