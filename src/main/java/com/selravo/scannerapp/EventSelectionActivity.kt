/*
 * Lets the user pick an event from a list, then loads that event's shop tickets and stores them
 * locally. A tapped row reaches onEventSelected, which records the event in StaticAppData and
 * starts the ticket fetch with this activity as the status listener. The webservice answers
 * through onFinished or onError. On success the activity closes and the ticket table is replaced
 * with the contents of StaticAppData.tickets.
 */
package com.selravo.scannerapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selravo.scannerapp.adapter.EventListAdapter
import com.selravo.scannerapp.data.DatabaseManager
import com.selravo.scannerapp.data.Event
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.data.enums.WSTypeEnum
import com.selravo.scannerapp.interfaces.EventListDelegateInterface
import com.selravo.scannerapp.interfaces.WebserviceStatusInterface
import com.selravo.scannerapp.utils.Log
import com.selravo.scannerapp.utils.alert
import com.selravo.scannerapp.utils.neutralButton
import com.selravo.scannerapp.utils.positiveButton
import com.selravo.scannerapp.webservice.subservices.ShopTicketWebservice

private const val LOG_TAG = "EventSelectionActivity"

class EventSelectionActivity : AppCompatActivity(), EventListDelegateInterface, WebserviceStatusInterface {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_selection)
        val eventList: RecyclerView = this.findViewById(R.id.eventList)
        eventList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The adapter gets this activity as its delegate, which is how row taps arrive in
        // onEventSelected.
        eventList.adapter = EventListAdapter(this)
    }

    override fun onEventSelected(event: Event) {
        // store to static app data
        StaticAppData.selectedEvent = event
        // fetch tickets
        ShopTicketWebservice(this, this).fetchShopTickets(event.eventId.toString())
    }

    override fun onFinished() {
        this.finish()
        // finish() only schedules the close, so the database write below still runs to the end.
        saveTicketsToDatabase()
    }

    override fun onError(wsType: WSTypeEnum) {
        when (wsType) {
            // A failed ticket fetch is reported as the event not taking place today, not as a
            // general error.
            WSTypeEnum.FETCH_SHOP_TICKETS -> {
                alert(title = getString(R.string.attention_title), message=getString(R.string.error_event_not_today)) {
                    neutralButton { }
                }
            }
            else -> {
                // All other errors
                alert(title = getString(R.string.error_title), message=getString(R.string.error_general_error)) {
                    neutralButton { }
                }
            }
        }
    }

    private fun saveTicketsToDatabase() {
        val db = DatabaseManager.getDatabase(this.applicationContext)
        try {
            // The table is emptied first so it holds only the tickets of the event just chosen. If
            // an insert fails, the error is only logged and the tickets inserted before it stay in
            // the table.
            db.ticketDao().deleteFromTable()
            for (ticket in StaticAppData.tickets) {
                db.ticketDao().insert(ticket)
            }
        } catch (error: Exception) { Log.e(LOG_TAG, error.message ?: error.toString()) }
    }

    override fun onBackPressed() {
        alert(message = getString(R.string.goto_login)) {
            positiveButton(getString(R.string.yes)) {
                // The flag is set just before the activity closes, and onResume clears it again
                // whenever this screen returns to the foreground.
                StaticAppData.exitToLoginOnNextChance = true
                super.onBackPressed()
            }
            neutralButton { }
        }
    }

    override fun onResume() {
        super.onResume()
        StaticAppData.exitToLoginOnNextChance = false
    }
}
