/*
 * Before each test it starts the stub backend and runs Firebase's init provider again on a cleared
 * instance list. It also resets the app's shared singletons, so nothing carries over from an
 * earlier test in the same JVM. Its helpers act the way the user and system would: they launch the
 * intent an activity last started, tap list rows, press dialog buttons, switch the shadow network
 * and poll the main looper. mainScreen and selectStation chain these into the usual path to a
 * ready main screen with a station chosen.
 */
package com.selravo.scannerapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.selravo.scannerapp.data.DatabaseManager
import com.selravo.scannerapp.data.Permission
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.interfaces.TicketStatusInterface
import com.selravo.scannerapp.utils.NetworkHelper
import com.selravo.scannerapp.webservice.subservices.TicketWebservice
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.StubBackend
import java.time.Duration

/**
 * Runs the app against the stub backend and does the host's parts: Firebase's init provider,
 * launching the activities that the app starts, the network state and the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class TestHost {

    /**
     * Read on each use, because Robolectric creates a new application for every test.
     */
    val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        StubBackend.start()
        // Clearing the instances first lets the provider initialize Firebase again instead of
        // failing on an existing default app.
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.selravo.scannerapp.firebaseinitprovider")
        // Drops the database handle left from an earlier test, whose application no longer exists.
        DatabaseManager.db = null
        StaticAppData.selectedEvent = null
        StaticAppData.tickets.clear()
        StaticAppData.ticketMap.clear()
        StaticAppData.controlStations.clear()
        StaticAppData.exitToLoginOnNextChance = false
        // Clears the offline flag a previous test may have left set.
        NetworkHelper.resetFlag()
    }

    /** Runs the main looper (Fuel's callbacks, animations, delayed posts) until [condition] holds. */
    fun idleUntil(condition: () -> Boolean) {
        // The 15-second deadline turns a condition that never holds into an IllegalStateException
        // from check instead of a hang.
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not reached" }
            // Advancing the looper clock by 100 ms runs delayed posts, and the short real sleep
            // lets background threads such as network calls move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    fun nextStarted(activity: Activity): Intent {
        // Peeking waits without consuming, and nextStartedActivity then removes the intent, so
        // each call returns the next start.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Returns null while no alert dialog exists, so idleUntil can poll it before the dialog
     * appears.
     */
    fun latestMessage(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.message()

    fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        // Idling after the click runs whatever the button posted, such as dismissing the dialog.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the first EditText found depth first in the dialog's window, and throws if there is
     * none.
     */
    fun AlertDialog.input(): EditText = findEditText(window!!.decorView)!!

    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).mapNotNull { findEditText(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    fun setOnline(online: Boolean) {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network is what NetworkHelper reads as offline, while online is a
        // connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(if (online) ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
    }

    fun RecyclerView.tap(position: Int) {
        // RecyclerView binds rows only once layout has run on the looper, so the row is awaited
        // before the click.
        idleUntil { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    fun login(main: Activity, name: String, password: String): ActivityController<LoginActivity> {
        // Launches the login screen that the main screen started, fills both fields and clicks.
        // The answer arrives later, so callers wait on its effects.
        val login = launch<LoginActivity>(nextStarted(main))
        login.get().findViewById<EditText>(R.id.txtLoginName).setText(name)
        login.get().findViewById<EditText>(R.id.txtPassword).setText(password)
        login.get().findViewById<View>(R.id.buttonLogin).performClick()
        return login
    }

    /**
     * The way to the main screen with its station list: login, the first event chosen, the
     * screens closed back to MainActivity.
     */
    fun mainScreen(): ActivityController<MainActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val login = login(main.get(), "kasse", "geheim")
        val selection = launch<EventSelectionActivity>(nextStarted(login.get()))
        selection.get().findViewById<RecyclerView>(R.id.eventList).tap(0)
        idleUntil { selection.get().isFinishing }
        // Resuming login after the selection closed lets it finish, and resuming main then loads
        // the stations, whose container visibility is awaited.
        login.pause().resume()
        main.pause().resume()
        idleUntil { main.get().findViewById<View>(R.id.clControlStationContainer).visibility == View.VISIBLE }
        return main
    }

    fun selectStation(main: MainActivity, name: String) {
        // The position is the station's index in StaticAppData.controlStations. An unknown name
        // gives -1, for which no row exists, so the tap times out.
        main.findViewById<RecyclerView>(R.id.rvControlStations).tap(StaticAppData.controlStations.indexOfFirst { it.name == name })
        // The entry count becomes visible once the chosen station has been applied.
        idleUntil { main.findViewById<View>(R.id.tvEntryCount).visibility == View.VISIBLE }
    }

    /** Asks the server through the app's own ticket check whether it holds [number] as devalued. */
    fun serverSaysDevalued(number: String): Boolean {
        var answer: Permission? = null
        // A denial is read as devalued. An error leaves answer null, so the wait times out rather
        // than returning a wrong result.
        TicketWebservice(app, object : TicketStatusInterface {
            override fun onError(message: String) {}
            override fun onResponse(permission: Permission) { answer = permission }
        }).check(number)
        idleUntil { answer != null }
        return !answer!!.permitted
    }

    /**
     * Reads back the extras the app puts on the intent that starts the ticket detail.
     */
    fun scanType(intent: Intent) = intent.getSerializableExtra(EXTRA_SCAN_TYPE)

    fun permission(intent: Intent) = intent.getSerializableExtra(EXTRA_PERMISSION) as Permission

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
}
