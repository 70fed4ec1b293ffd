package com.selravo.scannerapp.webservice.subservices

import android.content.Context
import com.google.gson.Gson
import com.selravo.scannerapp.data.DatabaseManager
import com.selravo.scannerapp.data.Scan
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.data.enums.WSTypeEnum
import com.selravo.scannerapp.interfaces.WebserviceStatusInterface
import com.selravo.scannerapp.utils.Log
import com.selravo.scannerapp.webservice.WebserviceBase
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

class ScansWebservice(private val context: Context, private val delegate: WebserviceStatusInterface) : WebserviceBase(context) {

    /**
     * The scans that the running call sends; only these are deleted once the server confirms them.
     */
    private var scanObjects = listOf<Scan>()

    fun submitDevaluedTickets() {
        setService(WSTypeEnum.DEVALUE_TICKETS)
        val params = HashMap<String, Any?>()
        scanObjects = DatabaseManager.getDatabase(context).scanDao().getAll()
        scanObjects.forEach { scan ->
            params["controlStation"] = StaticAppData.selectedControlStation.id
            params["scanType"] = scan.scanType
            params["event"] = scan.event
            params["ticketNumber"] = scan.ticketNumber
        }
        val requestObject = JSONObject()
        // The scans go out as a JSON array of objects with the Scan fields.
        requestObject.put("scans", JSONArray(Gson().toJson(scanObjects)))


        this.makePostCall(requestObject)
    }

    override fun handleResponse(success: Boolean, service: WSTypeEnum, response: JSONObject?) {

        // Only the devalue call is handled; other service types are ignored.
        if (service == WSTypeEnum.DEVALUE_TICKETS) {
            if (success) {
                // The scans sent are deleted only after the server confirms success. Scans stored
                // meanwhile, and all of them after a failure, stay in the table.
                scanObjects.forEach { DatabaseManager.getDatabase(context).scanDao().delete(it) }
                Log.d("Scans", "Successfully synced tickets")
            } else {
                Log.d("Scans", "Could not sync tickets")
            }
        }
    }
}
