/*
 * Sends requests one at a time over Fuel and passes each outcome to a subclass through
 * handleResponse. A subclass first selects a service with setService, then calls either
 * makePostCall or makeShopBackendCall. makePostCall wraps the payload in a JSON envelope and posts
 * it with Basic auth to the base URL. makeShopBackendCall sends string parameters as a query
 * string to a shop backend path. Both methods share the isRunning flag and report the current
 * service, with null JSON on failure.
 */
package com.selravo.scannerapp.webservice

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.google.android.gms.security.ProviderInstaller
import com.selravo.scannerapp.R
import com.selravo.scannerapp.data.enums.WSTypeEnum
import org.json.JSONObject
import java.net.URLEncoder

private const val LOG_TAG = "WebserviceBase"

abstract class WebserviceBase(private val context: Context) {


    /**
     * Read by both call methods and echoed back in every handleResponse call, so it must be set
     * before either call.
     */
    protected lateinit var service: WSTypeEnum

    /**
     * Set when a request starts and cleared first in its response callback; while set, both call
     * methods refuse new requests.
     */
    private var isRunning = false

    /**
     * Sets the service that the next call runs. Its JVM name differs from the property's setter.
     */
    @JvmName("selectService")
    protected fun setService(service: WSTypeEnum) {
        this.service = service
    }

    /**
     * Needs to be implemented to handle the response of the services
     */
    abstract fun handleResponse(success: Boolean, service: WSTypeEnum, response: JSONObject?)

    /**
     * Uses fuel as http library, set the params, make the fuel request to connect to the webservices
     */
    protected fun makePostCall(payload: JSONObject) {

        if (!this::service.isInitialized) {
            Log.e(LOG_TAG, "Service is not defined")
            handleResponse(false, service, null)
        }

        // A second call made before the first response arrives is reported as a failure rather
        // than queued.
        if (this.isRunning) {
            Log.w(LOG_TAG, "Service already running. Aborting.")
            handleResponse(false, service, null)
            return
        }

        this.isRunning = true

        val toEncode = context.getString(R.string.bn)+":"+context.getString(R.string.pw)
        // Basic auth credentials, URL-safe Base64 without line breaks
        val encoded = String(Base64.encode(toEncode.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))

        // how to make fuel requests to webservice
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "text/json; charset=UTF-8"
        headers["Authorization"] = "Basic $encoded"

        val body = createBody(payload)

        // createBody has already run, so the logged payload includes the device fields it added.
        Log.d(LOG_TAG, "Post call for service " + service.type + " with payload: " + payload)

        // Runs synchronously on the calling thread and throws if Google Play services cannot
        // install or update the security provider.
        ProviderInstaller.installIfNeeded(context)

        // Connect and read timeouts are both 120000 ms, that is, two minutes.
        context.getString(R.string.base_url)
                .httpPost()
                .header(headers)
                .body(body.toString())
                .timeoutRead(120000)
                .timeout(120000)
                .response { request, response, result ->
                    this.isRunning = false

                    Log.d(LOG_TAG, "Received response code for service " + service + ": " + response.statusCode)
                    Log.d(LOG_TAG, result.toString())

                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, is reported with null JSON.
                    if (response.statusCode != 200) {
                        handleResponse(false, service, null)
                        return@response
                    }

                    Log.d(LOG_TAG, "Received response for service " + service.toString() + ": " + String(result.get()))

                    val jsonString = String(result.get())
                    // A body that is not a JSON object makes this constructor throw a
                    // JSONException.
                    val json = JSONObject(jsonString)

                    handleResponse(true, service, json)
                }
        Log.d(LOG_TAG, "Sent!")
    }

    protected fun makeShopBackendCall(payload: HashMap<String, String>, subserviceUrl: SubUrl, httpMethod: HttpMethod = HttpMethod.Post) {

        if (this.isRunning) {
            Log.w(LOG_TAG, "Service already running. Aborting.")
            handleResponse(false, service, null)
            return
        }

        this.isRunning = true

        val url = context.getString(R.string.shop_backend_url)

        // how to make fuel requests to webservice
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded"

        // For both verbs the parameters are appended to the URL as a query string, and no request
        // body is set.
        val fuelCall = if (httpMethod == HttpMethod.Get) (url + subserviceUrl.serviceUrl + getDataString(payload)).httpGet() else (url + subserviceUrl.serviceUrl + getDataString(payload)).httpPost()
        // No timeouts are set here, so Fuel's defaults apply, unlike in makePostCall.
        fuelCall.header(headers).response { request, response, result ->
            this.isRunning = false
            Log.d(LOG_TAG, "Received response code for service " + service + ": " + response.statusCode)
            Log.d(LOG_TAG, result.toString())

            if (response.statusCode != 200) {
                handleResponse(false, service, null)
                return@response
            }

            Log.d(LOG_TAG, "Received response for service " + service.toString() + ": " + String(result.get()))

            val jsonString = String(result.get())
            val json = JSONObject(jsonString)

            handleResponse(true, service, json)
        }
        Log.d(LOG_TAG, "Sent!")
    }

    /**
     * Produces {"h":{"s":key},"process":service.type,"p":payload}, adding the device name and
     * model, package name, platform and app version to the caller's payload object in place.
     */
    private fun createBody(payload: JSONObject): JSONObject {
        val body = JSONObject()
        val header = JSONObject()
        header.put("s", context.getString(R.string.key))
        body.put("h", header)
        body.put("process", service.type)

        payload.put("d", Build.DEVICE+" "+Build.MODEL)
        payload.put("b", context.applicationInfo.packageName)
        payload.put("p", "Android")
        try {
            // A null versionName is concatenated as the text "null"; only a missing package falls
            // back to "unknown".
            payload.put("v", "" + context.packageManager.getPackageInfo(context.packageName, 0).versionName)
        } catch (nnfe: PackageManager.NameNotFoundException) {
            payload.put("v", "unknown")
        }

        body.put("p", payload)
        return body
    }

    /**
     * Appends key=value& for each entry, then drops the last character; e.g. {a=1, b=x y} gives
     * ?a=1&b=x+y in HashMap iteration order, and an empty map gives an empty string because the
     * lone ? is dropped.
     */
    protected fun getDataString(params: HashMap<String, String>): String {
        var result = "?"
        for ((key, value) in params) {
            result += URLEncoder.encode(key, "UTF-8")
            result += "="
            result += URLEncoder.encode(value, "UTF-8")
            result += "&"
        }
        return result.substring(0, result.length - 1)
    }
}
