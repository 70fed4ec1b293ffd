/*
 * Fetches an organization's events from the shop backend with a GET and converts the "events"
 * array, in array order, into Event objects. It stores the result in StaticAppData.eventList and
 * then notifies the delegate. A response counts as failed when the call fails, the body is null or
 * there is no "events" array.
 */
package com.selravo.scannerapp.webservice.subservices

import android.content.Context
import com.selravo.scannerapp.data.Event
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.data.enums.WSTypeEnum
import com.selravo.scannerapp.interfaces.WebserviceStatusInterface
import com.selravo.scannerapp.webservice.HttpMethod
import com.selravo.scannerapp.webservice.SubUrl
import com.selravo.scannerapp.webservice.WebserviceBase
import com.selravo.scannerapp.webservice.converter.toEvent
import org.json.JSONObject
import java.util.HashMap

private const val LOG_TAG = "EventsWebservice"
private var isRunning = false

class EventsWebservice(private val context: Context, private val delegate: WebserviceStatusInterface) : WebserviceBase(context) {

    fun fetchEvents(organization: String) {
        setService(WSTypeEnum.FETCH_EVENTS)
        val params = HashMap<String, String>()
        params["organization"] = organization

        this.makeShopBackendCall(params, SubUrl.Events, HttpMethod.Get)
    }

    override fun handleResponse(success: Boolean, service: WSTypeEnum, response: JSONObject?) {
        val eventList: MutableList<Event> = mutableListOf()
        if (success && response != null && response.has("events")) {
            val eventArray = response.getJSONArray("events")
            for (i in 0 until eventArray.length()) {
                // The runningId is the 1-based position in the array, so the third entry gets 3.
                eventList.add(eventArray.getJSONObject(i).toEvent(i + 1))
            }
        } else {
            delegate.onError(service)
        }
        StaticAppData.eventList = eventList

        delegate.onFinished()
    }
}
