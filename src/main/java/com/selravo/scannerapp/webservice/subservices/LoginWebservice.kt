/*
 * Sends the login name and password to the shop backend and acts on the "resultState" of the
 * reply. "SUCCESS" stores the organizationId in StaticAppData and then reports that the login
 * finished. "ERROR", or a missing response, reports an error to the delegate.
 */
package com.selravo.scannerapp.webservice.subservices

import android.content.Context
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.data.enums.WSTypeEnum
import com.selravo.scannerapp.interfaces.WebserviceStatusInterface
import com.selravo.scannerapp.webservice.SubUrl
import com.selravo.scannerapp.webservice.WebserviceBase
import org.json.JSONObject
import java.util.HashMap

private const val LOG_TAG = "LoginWebservice"
private var isRunning = false

class LoginWebservice(private val context: Context, private val delegate: WebserviceStatusInterface) : WebserviceBase(context) {

    fun loginUser(name: String, password: String) {
        setService(WSTypeEnum.LOGIN)
        val params = HashMap<String, String>()
        params["loginName"] = name
        params["password"] = password

        this.makeShopBackendCall(params, SubUrl.Login)
    }

    override fun handleResponse(success: Boolean, service: WSTypeEnum, response: JSONObject?) {
        // A null response gives a null state through the safe call, and the next check treats that
        // as an error. If the response exists but has no "resultState", getString throws.
        val responseState = response?.getString("resultState")

        if (responseState == "ERROR" || responseState == null) {
            delegate.onError(service)
        }
        // A non-null state can only come from a response that is present, so organizationId is
        // read from it here.
        if (responseState != null && responseState == "SUCCESS") {
            StaticAppData.organizationId = response.getString("organizationId")
            delegate.onFinished()
        }
    }
}
