/*
 * Loads the scanner's initial data and asks the server for a control station's entry count,
 * reporting the results to a WebserviceStatusInterface. Each request method sets its service type
 * before posting. handleResponse checks every reply in a fixed order: a failed or missing reply
 * goes to onError, an error value of updateApp goes to onUpdateApp, and only then is the reply
 * handled by service type.
 */
package com.selravo.scannerapp.webservice.subservices

import android.content.Context
import com.selravo.scannerapp.data.ControlStation
import com.selravo.scannerapp.data.enums.WSTypeEnum
import com.selravo.scannerapp.interfaces.WebserviceStatusInterface
import com.selravo.scannerapp.webservice.WebserviceBase
import com.selravo.scannerapp.webservice.converter.saveControlStations
import com.selravo.scannerapp.webservice.converter.saveTicketsToMap
import org.json.JSONException
import org.json.JSONObject

class UpdateWebservice(private val context: Context, private val delegate: WebserviceStatusInterface): WebserviceBase(context) {

    fun init() {
        setService(WSTypeEnum.INIT_SCANNER)
        makePostCall(JSONObject())
    }

    @Throws(JSONException::class)
    fun updateControlStationEntryCount(controlStation: ControlStation) {
        setService(WSTypeEnum.UPDATE_CONTROL_STATION_ENTRY_COUNT)
        val parmData = JSONObject()
        parmData.put("controlStation", controlStation.id)
        makePostCall(parmData)
    }

    override fun handleResponse(
        success: Boolean,
        service: WSTypeEnum,
        response: JSONObject?
    ) {
        if (!success || response == null) {
            delegate.onError(service)
            return
        }

        // Because this check runs before the per-service branches, either request can end in
        // onUpdateApp instead of its normal result.
        if (response.has("error") && response.getString("error") == "updateApp") {
            delegate.onUpdateApp()
            return
        }

        when (service) {
            WSTypeEnum.INIT_SCANNER -> {
                // Both converters read the same reply; onFinished runs only after both have
                // returned.
                response.saveControlStations()
                response.saveTicketsToMap()

                delegate.onFinished()
            }
            WSTypeEnum.UPDATE_CONTROL_STATION_ENTRY_COUNT -> {
                // A missing count is read as -1 and reported as null, so a real count of -1 from
                // the server is also reported as null.
                val count = response.optInt("count", -1)
                delegate.onControlStationEntryCountReceived(if (count == -1) null else count)
            }
            else -> {}
        }

    }

}
