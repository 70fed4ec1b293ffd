/*
 * Signs a user in, loads the organization's events and opens event selection, closing itself once
 * an event with tickets has been chosen. loginStatus works as a small state machine: login() sets
 * it to Login, and each onFinished callback moves it on to FetchEvents and then FetchTickets.
 * onError, and most calls to onResume, drop it back to Wait and re-enable the button. Credentials
 * that pass login are kept as JSON in private shared preferences and filled into the fields on the
 * next start.
 */
package com.selravo.scannerapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.selravo.scannerapp.data.LoginData
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.data.enums.LoginStatus
import com.selravo.scannerapp.data.enums.WSTypeEnum
import com.selravo.scannerapp.interfaces.WebserviceStatusInterface
import com.selravo.scannerapp.utils.alert
import com.selravo.scannerapp.utils.neutralButton
import com.selravo.scannerapp.webservice.subservices.EventsWebservice
import com.selravo.scannerapp.webservice.subservices.LoginWebservice

private const val LOG_TAG = "LoginActivity"

class LoginActivity : AppCompatActivity(), WebserviceStatusInterface {
    private var loginButton: Button? = null
    private var userTextField: EditText? = null
    private var passwordTextField: EditText? = null
    private var activityIndicator: ProgressBar? = null
    /**
     * Decides what the next onFinished call means. The first onResume after onCreate already turns
     * it into Wait.
     */
    private var loginStatus: LoginStatus = LoginStatus.Login

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // get acitivity indicator
        activityIndicator = findViewById(R.id.acitivityIndicator)
        activityIndicator!!.visibility = View.INVISIBLE
        // get login button
        loginButton = findViewById(R.id.buttonLogin)
        // get login text fields
        userTextField = findViewById(R.id.txtLoginName)
        passwordTextField = findViewById(R.id.txtPassword)
        // register login button onclick
        loginButton!!.setOnClickListener {
            // The fields are read at click time, so any edits to the prefilled credentials are
            // used.
            login(userTextField!!.text.toString(), passwordTextField!!.text.toString())
        }
        val loginData = getLoginData()
        if (loginData != null) {
            userTextField!!.setText(loginData.username, TextView.BufferType.EDITABLE)
            passwordTextField!!.setText(loginData.password, TextView.BufferType.EDITABLE)
        }
    }

    private fun login(userName: String, password: String) {
        loginStatus = LoginStatus.Login
        loginButton!!.isEnabled = false
        activityIndicator!!.visibility = View.VISIBLE
        LoginWebservice(this, this).loginUser(userName, password)
    }

    override fun onFinished() {
        when(loginStatus) {
            LoginStatus.Login -> {
                loginStatus = LoginStatus.FetchEvents
                // The fields are read again here rather than reusing the arguments given to
                // login(), so edits made while the request runs would be the ones saved.
                saveLoginData(userTextField!!.text.toString(), passwordTextField!!.text.toString())
                // The state changes before the request is sent, so the callback it triggers is
                // handled by the FetchEvents branch.
                EventsWebservice(this, this).fetchEvents(StaticAppData.organizationId)
            }
            LoginStatus.FetchEvents -> {
                loginStatus = LoginStatus.FetchTickets
                // FetchTickets is set before the next screen opens, because onResume uses that
                // state to choose between closing and resetting when this activity comes back.
                startEventSelectionActivity()
            }
            LoginStatus.FetchTickets -> {
                // Closes only when an event is chosen and its ticket list is not empty; otherwise
                // the callback does nothing.
                if (StaticAppData.selectedEvent != null && StaticAppData.tickets.isNotEmpty()) {
                    this.finish()
                }
            }
            else -> {

            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from event selection with an event and tickets closes the login screen. Every
        // other resume, including the first one after onCreate, resets the screen for a new
        // attempt.
        if (loginStatus == LoginStatus.FetchTickets && StaticAppData.selectedEvent != null && StaticAppData.tickets.isNotEmpty()) {
            this.finish()
        }
        else {
            loginStatus = LoginStatus.Wait
            loginButton!!.isEnabled = true
            activityIndicator!!.visibility = View.INVISIBLE
        }
    }

    private fun startEventSelectionActivity() {
        startActivity(Intent(this, EventSelectionActivity::class.java))
    }

    override fun onError(wsType: WSTypeEnum) {
        loginStatus = LoginStatus.Wait
        loginButton!!.isEnabled = true
        activityIndicator!!.visibility = View.INVISIBLE
        // Every error type gets the same fixed failed-login message.
        alert("Fehler", "Login fehlgeschlagen"){
            neutralButton {  }
        }
    }

    private fun saveLoginData(username: String, password: String) {
        val data = LoginData(username ,password)
        val gson = Gson()
        val prefs = application.getSharedPreferences(application.packageName, Context.MODE_PRIVATE)
        val prefsEditor: SharedPreferences.Editor = prefs.edit()
        prefsEditor.putString("DefaultLogin", gson.toJson(data))
        // commit() writes to storage synchronously on the calling thread.
        prefsEditor.commit()
    }

    private fun getLoginData(): LoginData? {
        val gson = Gson()
        val prefs = application.getSharedPreferences(application.packageName, Context.MODE_PRIVATE)
        val json = prefs.getString("DefaultLogin", null)
        // Without a saved entry this returns null, and onCreate then leaves the fields empty.
        if (json != null) {
            return gson.fromJson(json, LoginData::class.java)
        }
        return null
    }

    override fun onBackPressed() {
        // Back sends the whole task to the background instead of closing the login screen.
        this.moveTaskToBack(true)
    }
}
