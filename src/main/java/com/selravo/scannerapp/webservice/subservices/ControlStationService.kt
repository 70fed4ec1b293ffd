/*
 * Requests the control stations with an empty POST body. On success with a body, it replaces
 * StaticAppData.controlStations through saveControlStations before calling onFinished, so the
 * delegate sees the new list. A failed call or a null response is passed to onError together with
 * the service type.
 */
package com.selravo.scannerapp.webservice.subservices

import android.content.Context
import com.selravo.scannerapp.data.enums.WSTypeEnum
import com.selravo.scannerapp.interfaces.WebserviceStatusInterface
import com.selravo.scannerapp.webservice.WebserviceBase
import com.selravo.scannerapp.webservice.converter.saveControlStations
import org.json.JSONObject

class ControlStationService(context: Context, private val delegate: WebserviceStatusInterface) : WebserviceBase(context) {

    fun updateControlStations() {
        setService(WSTypeEnum.UPDATE_CONTROL_STATIONS)
        this.makePostCall(JSONObject())
    }

    override fun handleResponse(success: Boolean, service: WSTypeEnum, response: JSONObject?) {
        if (success && response != null) {
            response.saveControlStations()
            delegate.onFinished()
        } else {
            delegate.onError(service)
        }
    }

}
