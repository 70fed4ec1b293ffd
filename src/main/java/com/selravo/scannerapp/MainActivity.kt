/*
 * Runs the main scanning screen for the selected event and control station, and turns every
 * incoming ticket number into an entry decision. Numbers come from the manual input dialog, the
 * camera ScannerActivity result, the hardware barcode service (onScan), NFC cards read in
 * onNewIntent and push messages in onMessageReceived. All of them go to handleTicketNumber, which
 * asks TicketWebservice when online or the local ticket database when offline, and then
 * openTicketDetailActivity. That method either confirms an exit scan in place or opens
 * TicketDetailActivity. Shared state lives in StaticAppData (event, control station, screen
 * status) and in nfcSetup, which decides whether a tag is read as a ticket or written with a fresh
 * UUID topic. onResume starts scanner, NFC dispatch and receiver, and onPause stops the scanner
 * and receiver again.
 */
package com.selravo.scannerapp

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.circularreveal.CircularRevealCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.selravo.scannerapp.adapter.ControlStationAdapter
import com.selravo.scannerapp.broadcastreceiver.MyReceiver
import com.selravo.scannerapp.data.ControlStation
import com.selravo.scannerapp.data.DatabaseManager
import com.selravo.scannerapp.data.Permission
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.data.enums.ScanType
import com.selravo.scannerapp.data.enums.ScreenStatus
import com.selravo.scannerapp.data.enums.WSTypeEnum
import com.selravo.scannerapp.interfaces.ControlStationClickInterface
import com.selravo.scannerapp.interfaces.CustomAnimatorListener
import com.selravo.scannerapp.interfaces.MessageInterface
import com.selravo.scannerapp.interfaces.TicketStatusInterface
import com.selravo.scannerapp.interfaces.WebserviceStatusInterface
import com.selravo.scannerapp.utils.Log
import com.selravo.scannerapp.utils.NetworkHelper
import com.selravo.scannerapp.utils.alert
import com.selravo.scannerapp.utils.inputAlert
import com.selravo.scannerapp.utils.neutralButton
import com.selravo.scannerapp.utils.positiveButton
import com.selravo.scannerapp.webservice.subservices.ControlStationService
import com.selravo.scannerapp.webservice.subservices.ScansWebservice
import com.selravo.scannerapp.webservice.subservices.ShopTicketWebservice
import com.selravo.scannerapp.webservice.subservices.TicketWebservice
import com.selravo.scannerapp.webservice.subservices.UpdateWebservice
import com.talralio.cardscannertest.nautiz.BarcodeScanner
import com.talralio.cardscannertest.nautiz.OnScanInterface
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONObject
import java.nio.charset.Charset
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

private const val LOG_TAG = "MainActivity"

/**
 * Request codes that onActivityResult tells apart: the camera scan returns a ticket number,
 * returning from NFC settings re-runs displayNfcSetup, and returning from the store page re-runs
 * the update check.
 */
private const val REQUEST_TICKET_CAMERA_SCAN = 100
private const val REQUEST_ACTIVATE_NFC = 101
private const val REQUEST_UPDATE_APP = 102

@Suppress("ControlFlowWithEmptyBody")
class MainActivity : AppCompatActivity(), WebserviceStatusInterface,
    ControlStationClickInterface, MessageInterface, OnScanInterface {

    /**
     * Null when the device has no NFC hardware; displayNfcSetup and onControlStationSelected
     * branch on that to skip the pairing step.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * UUID topic last written to a tag during setup. onResume and a successful write subscribe to
     * it, a new pairing unsubscribes it first, and a failed write resets it to null.
     */
    private var currentTag: String? = null
    /**
     * Recreated in every onResume and stopped in onPause, so disableBarcodeScanner must only run
     * after initBarcodeScanner has assigned it.
     */
    private lateinit var barcodeScanner: BarcodeScanner
    private lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * Registration only happens in onResume when an event is selected, so onPause checks this flag
     * before unregistering; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private var receiverRegistered = false
    /**
     * One timer for the whole activity lifetime, scheduled in checkInternetConnectivity and
     * cancelled in onDestroy.
     */
    private val connectivityTimer = Timer()
    /**
     * True means the next discovered tag gets a new topic written to it (pairing). False means
     * tags are read as ticket cards. It starts true and is set false by skipping, by a successful
     * write or when no NFC adapter exists.
     */
    var nfcSetup = true

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_main)

        // Connectivity polling starts before anything else, with its first check run at once on
        // the timer thread.
        checkInternetConnectivity()
        // A control station topic stored by an earlier run is dropped here, before any station is
        // chosen, while the app-wide topic from the string resource is subscribed right after.
        resetTopicSubscription()
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.firebase))

        // Only created here; it is registered in onResume and unregistered in onPause.
        broadcastReceiver = MyReceiver(this)
        val manager = getSystemService(NFC_SERVICE) as NfcManager
        nfcAdapter = manager.defaultAdapter

        // Skipping pairing sets nfcSetup to false, so later tags are treated as ticket cards and
        // the hint animation loop stops reposting.
        btnSkip.setOnClickListener {
            alert(
                getString(R.string.skip_setup),
                getString(R.string.nfc_description)
            )
            {
                positiveButton (getString(R.string.skip)){
                    nfcSetup = false
                    hideSetupContainer()
                }
                neutralButton {  }
            }
        }

        // Changing the station needs the network, because switchControlStation fetches the station
        // list from the server; offline only an information dialog is shown.
        llSelectedControlStationContainer.setOnClickListener {
            if(NetworkHelper.isDeviceOnline(applicationContext)) {
                alert(getString(R.string.hint),
                    getString(R.string.change_control_station))
                {
                    positiveButton (getString(R.string.yes)){ switchControlStation() }
                    neutralButton { }
                }
            } else {
                alert(getString(R.string.attention_title),
                    getString(R.string.control_station_change_not_possible))
                {
                    neutralButton {  }
                }
            }
        }

        clManualInputContainer.setOnClickListener {
            // The status is set before the dialog opens, and the entered text goes through the
            // same path as every other scan, tagged as MANUAL_INPUT.
            StaticAppData.screenStatus = ScreenStatus.MANUAL_INPUT
            inputAlert(
                getString(R.string.manual_input),
                getString(R.string.ticketnumber_input),
                getString(R.string.hint_ticketnumber),
                10
            ) {
                handleTicketNumber(it, ScanType.MANUAL_INPUT)
            }
        }

        clCodeScanContainer.setOnClickListener {
            // The scanned number comes back in onActivityResult under REQUEST_TICKET_CAMERA_SCAN.
            startActivityForResult(Intent(this, ScannerActivity::class.java), REQUEST_TICKET_CAMERA_SCAN)
        }



        // Login is started on top of this activity on every creation, and the screen status is
        // reset to MAIN afterwards.
        startLoginActivity()
        StaticAppData.screenStatus = ScreenStatus.MAIN

        refreshButton.setOnClickListener {
            // Reloads the shop tickets for the selected event and shows a toast when done; errors
            // are ignored. selectedEvent is dereferenced with !!, so this needs an event to be
            // selected.
            ShopTicketWebservice(this,
                object : WebserviceStatusInterface {
                    override fun onFinished() {
                        Toast.makeText(baseContext, getString(R.string.tickets_updated), Toast.LENGTH_LONG).show()
                    }

                    override fun onError(wsType: WSTypeEnum) {

                    }

                }).fetchShopTickets(StaticAppData.selectedEvent!!.eventId.toString())
        }
    }




    /**
     * A new service instance is bound each time the activity resumes, with this activity as the
     * onScan receiver.
     */
    private fun initBarcodeScanner() {
        barcodeScanner = BarcodeScanner(applicationContext)
        barcodeScanner.startBCRService(this)
        Log.d(LOG_TAG, "Barcode Scanner was initialized")
    }

    private fun disableBarcodeScanner() {
        barcodeScanner.stopBCRService()
    }

    private fun startLoginActivity() {
        startActivity(Intent(this, LoginActivity::class.java))
    }

    public override fun onResume() {
        super.onResume()
        // The barcode service starts before the login check, so it is running even when the method
        // returns early below.
        initBarcodeScanner()

        // When a return to login is pending, the method stops here and skips NFC dispatch,
        // receiver registration and the update check.
        if(StaticAppData.exitToLoginOnNextChance) {
            startLoginActivity()
            return
        }
        // NFC dispatch, the push receiver, the tag topic and the entry count are set up only once
        // an event has been chosen.
        if (StaticAppData.selectedEvent != null) {

            nfcAdapter?.let { adapter ->
                val mifare = IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
                val ndef = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
                val tech = IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)

                val filters = arrayOf(
                    tech,
                    mifare,
                    ndef
                )
                // FLAG_ACTIVITY_SINGLE_TOP makes discovered tags arrive in onNewIntent of this
                // instance instead of starting a new activity.
                val pendingIntent = PendingIntent.getActivity(
                    this, 0, Intent(this, javaClass).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    ),
                    0
                )

                adapter.enableForegroundDispatch(this, pendingIntent, filters, null)
            }


            // Firebase Cloud Messaging
            registerReceiver(broadcastReceiver, IntentFilter(applicationInfo.packageName))
            // The flag lets onPause unregister exactly once; the current tag topic is subscribed
            // again on every resume.
            receiverRegistered = true
            currentTag?.let {
                FirebaseMessaging.getInstance().subscribeToTopic(it)
            }

            updateControlStationEntryCount()
        }

        // The update check runs only with a selected event and only while online.
        if(StaticAppData.selectedEvent != null) {
            if(NetworkHelper.isDeviceOnline(this)) {
                UpdateWebservice(this, this).init()
            }
        }

        // Coming back from ticket details with status TICKET_DETAIL reopens the camera at once, so
        // scanning continues without a tap.
        if (StaticAppData.screenStatus == ScreenStatus.TICKET_DETAIL) {
            startCameraActivity()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the barcode service started in onResume; onResume binds a new one.
        disableBarcodeScanner()
        // Registered again by onResume.
        if (receiverRegistered) {
            unregisterReceiver(broadcastReceiver)
            receiverRegistered = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops the periodic task, so it no longer posts view changes after the
        // activity is gone.
        connectivityTimer.cancel()
    }

    /**
     * Back does not close the screen; it asks whether to go to event selection, with a different
     * text when offline.
     */
    override fun onBackPressed() {
        var message = getString(R.string.goto_events_when_offline)
        if(NetworkHelper.isDeviceOnline(applicationContext)) {
            message = getString(R.string.goto_events)
        }
        alert (message = message) {
            positiveButton(getString(R.string.yes)){
                startEventSelectionActivity()
            }
            neutralButton { }
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_TICKET_CAMERA_SCAN -> {
                // ScannerActivity has to return both extras, and scanType must be the name of a
                // ScanType constant for valueOf to resolve it.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val ticketNumber = data.getStringExtra("ticketnumber") ?: ""
                    val scanType = data.getStringExtra("scanType") ?: ""
                    handleTicketNumber(ticketNumber, ScanType.valueOf(scanType))
                }
            }
            REQUEST_ACTIVATE_NFC -> {
                // NFC may have been switched on in settings, so the setup is evaluated again.
                displayNfcSetup()
            }
            REQUEST_UPDATE_APP -> {
                // After returning from the store page the version check runs again and may prompt
                // once more through onUpdateApp.
                UpdateWebservice(this, this).init()
            }
        }
    }

    /**
     * The count arrives asynchronously in onControlStationEntryCountReceived: a count of 42 is
     * formatted into the devalued_tickets string and shown, while null hides the label with
     * INVISIBLE so the layout keeps its space. Exceptions thrown while starting the request are
     * only logged.
     */
    private fun updateControlStationEntryCount() {


        // update entry count
        try {
            // Captured once so the log line names the station the request was made for.
            val selectedControlStation = StaticAppData.selectedControlStation
            UpdateWebservice(this, object : WebserviceStatusInterface {
                override fun onFinished() {

                }

                override fun onError(wsType: WSTypeEnum) {
                }

                override fun onControlStationEntryCountReceived(count: Int?) {
                    Log.d(LOG_TAG, "Received Entry count for control station ${selectedControlStation.name}: $count")
                    count?.let {
                        tvEntryCount.text = getString(R.string.devalued_tickets, it)
                        tvEntryCount.visibility = View.VISIBLE
                    } ?: run {
                        tvEntryCount.visibility = View.INVISIBLE
                    }
                }
            }).updateControlStationEntryCount(selectedControlStation)
        } catch(e : Exception) {
            Log.e(LOG_TAG, "Could not update entry count", e)
        }

    }

    internal fun startEventSelectionActivity() {
        startActivity(Intent(this, EventSelectionActivity::class.java))
    }

    /**
     * Three cases: with NFC on, the pairing screen is shown and a hint animation loops; with NFC
     * off, the user can open NFC settings or skip; without an adapter, pairing is skipped and the
     * overlay closes.
     */
    private fun displayNfcSetup() {
        if (nfcAdapter != null && nfcAdapter!!.isEnabled) {
            btnSkip.visibility = View.VISIBLE
            btnSkip.setTextColor(Color.WHITE)
            clControlStationContainer.animate().alpha(0F).setDuration(200).start()
            clNfcSetupContainer.animate().alpha(1F).setDuration(200).start()
            clNfcSetupContainer.visibility = View.VISIBLE
            clNfcSetupContainer.bringToFront()

            nfcSetup = true

            // First run after 500 ms. Each run fades the phone image in over 200 ms while it
            // slides from -60% of its width to 0 over 1000 ms, then fades it out over 200 ms after
            // a 1000 ms delay. That ends at 2200 ms, before the 3000 ms repost. Example: a 300 px
            // wide image starts at -180 px.
            Handler().postDelayed(object: Runnable {
                override fun run() {


                    val appearAnimator =
                        ObjectAnimator.ofFloat(flNfcSmartphoneContainer, "alpha", 0F, 1F)
                    appearAnimator.duration = 200
                    val moveAnimator = ObjectAnimator.ofFloat(
                        flNfcSmartphoneContainer,
                        "translationX",
                        -1.0f * flNfcSmartphoneContainer.width * 0.6f,
                        0f
                    )
                    moveAnimator.duration = 1000
                    val set = AnimatorSet()
                    set.playTogether(appearAnimator, moveAnimator)
                    set.interpolator = AccelerateDecelerateInterpolator()

                    val disappearAnimator =
                        ObjectAnimator.ofFloat(flNfcSmartphoneContainer, "alpha", 1F, 0F)
                    disappearAnimator.duration = 200
                    disappearAnimator.startDelay = 1000
                    disappearAnimator.interpolator = AccelerateDecelerateInterpolator()

                    val secondSet = AnimatorSet()
                    secondSet.playSequentially(set, disappearAnimator)
                    secondSet.start()

                    // The loop keeps reposting itself only while nfcSetup stays true; skipping or
                    // a successful tag write ends it.
                    if (nfcSetup) {
                        Handler().postDelayed(this, 3000)
                    }
                }
            }, 500)
        } else if (nfcAdapter != null && !nfcAdapter!!.isEnabled) {
            btnSkip.visibility = View.VISIBLE

            alert(getString(R.string.nfc_deactivated),
                getString(R.string.nfc_description_deactivated))
            {
                // The return from the settings screen comes back as REQUEST_ACTIVATE_NFC and calls
                // displayNfcSetup again.
                positiveButton(getString(R.string.settings)){
                    startActivityForResult(
                        Intent(android.provider.Settings.ACTION_NFC_SETTINGS),
                        REQUEST_ACTIVATE_NFC
                    )
                }
                neutralButton(getString(R.string.skip)) {
                    nfcSetup = false
                    hideSetupContainer()
                }
            }
        } else {
            nfcSetup = false
            hideSetupContainer()
        }
    }


    /**
     * Closes the loading overlay with a circular reveal that shrinks to radius 0 around a point
     * derived from ivSelectControlStation. The start radius is the distance from that point to the
     * bottom-right screen corner; for example, a 1080x1920 screen and a centre of (540, 900) give
     * hypot(540, 1020) ≈ 1154 px. When the animation ends, both the overlay and the NFC setup
     * container become invisible.
     */
    fun hideSetupContainer() {

        val location = IntArray(2)
        ivSelectControlStation.getLocationOnScreen(location)
        val centerX = location[0].toFloat() + (ivSelectControlStation.width / 2F)
        val centerY = location[1].toFloat() - (ivSelectControlStation.height / 2F)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val startRadius = Math.hypot((metrics.widthPixels - centerX).toDouble(), (metrics.heightPixels - centerY).toDouble()).toFloat()

        val anim =
            CircularRevealCompat.createCircularReveal(
                flLoadingContainer,
                centerX,
                centerY,
                startRadius,
                0F
            )
        anim.duration = 500
        anim.addListener(object : CustomAnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                flLoadingContainer.visibility = View.INVISIBLE
                clNfcSetupContainer.visibility = View.INVISIBLE

            }
        })
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.start()
    }

    /**
     * Offline, only the local database decides. Online, TicketWebservice.check answers through
     * TicketStatusInterface. When the server returns a ticket, it is opened directly. When it
     * returns none, the number is looked up in the database and then in StaticAppData.ticketMap,
     * and the found ticket is attached to the permission. When neither has it, an unknown-number
     * alert is shown.
     */
    fun handleTicketNumber(ticketNumber: String, scanType: ScanType) {

        if(!NetworkHelper.isDeviceOnline(this)) {
            Log.d(LOG_TAG, "Validating ticket number $ticketNumber OFFLINE")
            handleTicketFromCache(ticketNumber, scanType)
        } else {
            Log.d(LOG_TAG, "Validating ticket number $ticketNumber")
            TicketWebservice(this, object : TicketStatusInterface {
                override fun onResponse(permission: Permission) {
                    if (permission.ticket != null) {
                        if(!permission.permitted) {
                            // A denied ticket is marked through devalueUpdate(true, uid) in the
                            // local database, so the local record matches the server's decision.
                            DatabaseManager.getDatabase(applicationContext).ticketDao().devalueUpdate(true, permission.ticket!!.uid)

                        }
                        openTicketDetailActivity(permission, scanType)
                    } else {
                        //If a ticket can be bound to this ticket number...
                        var ticket = DatabaseManager.getDatabase(applicationContext).ticketDao()
                            .findByNumber(ticketNumber)
                        if(ticket == null) {
                            ticket = StaticAppData.ticketMap[ticketNumber]
                        }
                        if(ticket != null) {

                            if(!permission.permitted) {
                                DatabaseManager.getDatabase(applicationContext).ticketDao().devalueUpdate(true, ticket.uid)
                            }
                            permission.ticket = ticket
                            openTicketDetailActivity(permission, scanType)
                        } else {
                            alert("Unbekannte Ticketnummer", getString(R.string.ticket_not_found, ticketNumber)) {
                                positiveButton {}
                            }

                        }
                    }
                }

                override fun onError(message: String) {
                    alert(message) {
                        positiveButton {}
                    }
                }
            }).check(ticketNumber)
        }
    }

    /**
     * Permission is derived only from the stored devalued flag: not devalued gives a permitted
     * result, devalued gives a denied one. A number that is not in the database produces no dialog
     * and no navigation.
     */
    private fun handleTicketFromCache(ticketNumber: String, scanType: ScanType) {


        DatabaseManager.getDatabase(this).ticketDao().findByNumber(ticketNumber)?.let {
            var permission : Permission
            if(!it.devalued) {
                permission = Permission(it.event!!,
                    "ticket_status_permitted",
                    true,
                    this.getString(R.string.ticket_info_permitted),
                    it)

            } else {
                permission = Permission(it.event!!,
                    "ticket_status_denied",
                    false,
                    this.getString(R.string.ticket_info_denied),
                    it)

            }
            openTicketDetailActivity(permission, scanType)
        }
    }

    private fun openTicketDetailActivity(permission: Permission, scanType: ScanType) {
        // At an exit station there is no detail screen: the ticket is confirmed to the server
        // right away, and a confirmation view fades in over 1250 ms and back out (2500 ms in
        // total). The entry count is fetched again 1000 ms later on the main looper.
        if(StaticAppData.selectedControlStation.exitScan) {
            Log.d(LOG_TAG, "Scanned Exit")

                TicketWebservice(this).confirmTicket(permission.ticket!!, scanType)
                val anim = AlphaAnimation(0.0f, 1.0f)
                anim.duration = 1250
                anim.repeatCount = 1
                anim.repeatMode = Animation.REVERSE
                exit_confirmed_container.startAnimation(anim)
                Handler(Looper.getMainLooper()).postDelayed({ updateControlStationEntryCount() }, 1000)
        } else {
            // Other stations hand the permission and scan type to TicketDetailActivity.
            val intent = Intent(this, TicketDetailActivity::class.java)
            intent.putExtra(EXTRA_PERMISSION, permission)
            intent.putExtra(EXTRA_SCAN_TYPE, scanType)
            startActivity(intent)
        }
    }

    /**
     * Hides the station and NFC containers, then grows the loading overlay from radius 0 to the
     * corner distance. The station request starts when the animation starts, and its result comes
     * back to this activity's onFinished or onError.
     */
    internal fun switchControlStation() {
        tvPleaseWait.alpha = 1F
        clControlStationContainer.visibility = View.INVISIBLE
        clNfcSetupContainer.visibility = View.INVISIBLE

        val location = IntArray(2)
        ivSelectControlStation.getLocationOnScreen(location)
        val centerX = location[0].toFloat() + (ivSelectControlStation.width / 2F)
        val centerY = location[1].toFloat() - (ivSelectControlStation.height / 2F)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val endRadius = Math.hypot((metrics.widthPixels - centerX).toDouble(), (metrics.heightPixels - centerY).toDouble()).toFloat()

        val anim =
            CircularRevealCompat.createCircularReveal(
                flLoadingContainer,
                centerX,
                centerY,
                0F,
                endRadius
            )
        anim.duration = 500
        anim.addListener(object : CustomAnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                flLoadingContainer.visibility = View.VISIBLE
                ControlStationService(this@MainActivity, this@MainActivity).updateControlStations()
            }
        })
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.start()
    }


    /**
     * The payload is JSON with two optional keys that are handled independently: a non-blank
     * "message" is treated as a ticket number with scan type NFC, and "action" equal to
     * "updateEntryCount" refreshes the count. Example: {"action":"updateEntryCount"} only
     * refreshes the count. Malformed JSON is logged and ignored.
     */
    override fun onMessageReceived(message: String) {

        try {
            val jsonObject = JSONObject(message)
            val ticketNumber: String = jsonObject.optString("message", "")
            if (ticketNumber.isNotBlank()) {
                handleTicketNumber(ticketNumber, ScanType.NFC)
            }

            val action: String = jsonObject.optString("action", "")
            when (action) {
                "updateEntryCount" -> {

                    updateControlStationEntryCount()
                }
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Could not handle message $message", e)
        }
    }

    /**
     * This activity is the listener for ControlStationService, UpdateWebservice and
     * ScansWebservice built with this; whenever one reports onFinished here, the station list is
     * rebuilt with a fresh adapter and faded in.
     */
    override fun onFinished() {
        rvControlStations.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvControlStations.adapter = ControlStationAdapter(this)
        tvPleaseWait.animate().alpha(0F).setDuration(200).start()
        clControlStationContainer.animate().alpha(1F).setDuration(200).start()
        clControlStationContainer.visibility = View.VISIBLE
    }

    /**
     * Opens the store page for this package; returning from it triggers another update check
     * through REQUEST_UPDATE_APP.
     */
    override fun onUpdateApp() {
        alert(message = getString(R.string.new_app_version_available)) {
            positiveButton(getString(R.string.update_now)) {
                val uri : Uri = Uri.parse("https://play.google.com/store/apps/details?id=${applicationInfo.packageName}")
                startActivityForResult(Intent(Intent.ACTION_VIEW, uri), REQUEST_UPDATE_APP)
            }
        }
    }


    /**
     * Retry re-runs the update check only when online; offline, the dialog simply closes.
     */
    override fun onError(wsType: WSTypeEnum) {
        alert(message = getString(R.string.error_fetching_data)) {
            positiveButton(getString(R.string.try_again)){
                if(NetworkHelper.isDeviceOnline(this@MainActivity)) {
                    UpdateWebservice(this@MainActivity, this@MainActivity).init()
                }
            }
        }
    }

    /**
     * Order matters: the station is stored first, because the topic swap and the entry count both
     * read StaticAppData.selectedControlStation. After that, pairing starts, or the overlay closes
     * when there is no NFC adapter.
     */
    override fun onControlStationSelected(controlStation: ControlStation) {
        StaticAppData.selectedControlStation = controlStation

        updateTopicSubscription()
        updateControlStationEntryCount()

        tvSelectedControlStation.text = controlStation.name
        if (nfcAdapter != null) {
            displayNfcSetup()
        } else {
            hideSetupContainer()
        }
    }

    private fun startCameraActivity() {
        // The camera opens only with a selected event and unless the status is
        // FORCED_CAMERA_CLOSE.
        if (StaticAppData.selectedEvent != null && StaticAppData.screenStatus != ScreenStatus.FORCED_CAMERA_CLOSE) {
            findViewById<View>(com.selravo.maxmusicscanner.R.id.flLoadingContainer).visibility = View.INVISIBLE
            clControlStationContainer.visibility = View.INVISIBLE
            startActivityForResult(Intent(this, ScannerActivity::class.java), REQUEST_TICKET_CAMERA_SCAN)
        }
    }

    /**
     * The station id is used as the push topic. Its value is kept under "controlStation" so the
     * next switch, or resetTopicSubscription on the next launch, can unsubscribe the old one.
     */
    private fun updateTopicSubscription() {
        val prefs = getSharedPreferences(application.packageName, MODE_PRIVATE)
        //remove subscribtion of:
        val prevSubscription = prefs.getString("controlStation", null)
        if (prevSubscription != null) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(prevSubscription)
        }

        //update control station
        prefs.edit().putString("controlStation", StaticAppData.selectedControlStation.id.toString())
            .apply()

        //subscribe to new control station
        FirebaseMessaging.getInstance().subscribeToTopic(StaticAppData.selectedControlStation.id.toString())
    }

    /**
     * Only removes the old subscription and its stored key; no station topic is subscribed until a
     * station is selected again.
     */
    private fun resetTopicSubscription() {
        val prefs = getSharedPreferences(application.packageName, MODE_PRIVATE)
        //remove subscribtion of:
        val prevSubscription = prefs.getString("controlStation", null)
        if (prevSubscription != null) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(prevSubscription)
            prefs.edit().remove("controlStation").apply()
        }

    }

    /**
     * Called for tags delivered by the foreground dispatch set up in onResume.
     */
    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        Log.d(LOG_TAG, "NFC Tag nearby, writing data...")
        if (intent != null) {
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            val ndef = Ndef.get(tag)

            // While nfcSetup is false, a tag is read and its first NDEF record's payload becomes
            // the ticket number. While it is true, a fresh UUID is written to the tag instead and
            // used as this device's messaging topic.
            if(!nfcSetup) {
                try {
                    ndef.connect()
                    val firstNdefMessage = ndef.getNdefMessage()
                    // Only the payload of the first record of the NDEF message is used, converted
                    // to a String with the platform default charset.
                    var ticketNumber = String(firstNdefMessage.getRecords()[0].getPayload())
                    ndef.close()
                    Log.d(LOG_TAG, "Received NFC Card ticket number $ticketNumber")
                    handleTicketNumber(ticketNumber, ScanType.NFC_CARD)
                } catch (e: Exception) {
                    // The connection is closed on failure too, and the user sees a toast asking to
                    // retry.
                    ndef?.close()
                    Log.e(LOG_TAG, "Could not read NFC card", e)
                    Toast.makeText(baseContext, "Karte langsamer bewegen", Toast.LENGTH_LONG).show()
                }
            } else {
                // The old topic is dropped before a new UUID is generated. If the write then
                // fails, currentTag becomes null and no topic stays subscribed until pairing
                // succeeds.
                currentTag?.let {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(it)
                }
                val topic = UUID.randomUUID().toString()
                currentTag = topic

                // A successful write subscribes the new topic and ends pairing, so the next tag is
                // read as a ticket.
                if(writeToNfc(ndef, topic)) {
                    Log.d(LOG_TAG, "NFC Tag nearby, writing data... success!")
                    currentTag?.let { FirebaseMessaging.getInstance().subscribeToTopic(it) }
                    nfcSetup = false
                    hideSetupContainer()
                } else {
                    currentTag = null
                    Log.d(LOG_TAG, "NFC Tag nearby, writing data... fail!")
                    Toast.makeText(this, "Smartphone langsamer bewegen", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Writes one MIME record of type text/plain holding the UTF-8 bytes of message; a 36-character
     * UUID gives a 36-byte payload. Returns true only when connect, write and close all succeed. A
     * null Ndef (a tag without NDEF support) returns false without trying.
     */
    private fun writeToNfc(nDef: Ndef?, message: String): Boolean {
        Log.d(LOG_TAG, "Writing text to NFC tag: $message")
        if (nDef != null) {
            try {
                nDef.connect()

                val mimeBytes = message.toByteArray(Charset.forName("UTF-8"))
                val mimeRecord: NdefRecord =
                    NdefRecord.createMime("text/plain", mimeBytes)

                nDef.writeNdefMessage(NdefMessage(mimeRecord))
                nDef.close()
                return true
            } catch (e: Exception) {
                nDef.close()
                Log.e(LOG_TAG, "Could not write text to NFC tag", e)
            }
        }
        return false
    }

    private fun checkInternetConnectivity() {
        // Runs every 3000 ms on the Timer's background thread, starting at once, until onDestroy.
        // View changes and the sync go through runOnUiThread.
        connectivityTimer.schedule(object : TimerTask() {
            override fun run() {
                if(!NetworkHelper.isDeviceOnline(this@MainActivity)) {
                    runOnUiThread{
                        offlineModeLabel.visibility = View.VISIBLE
                    }
                } else {
                    // The sync and the toast run only on the first online check after
                    // NetworkHelper.wasOffline was set; resetFlag is then called from the timer
                    // thread, so later checks stay quiet.
                    if(NetworkHelper.wasOffline) {
                        runOnUiThread{
                            offlineModeLabel.visibility = View.INVISIBLE
                            Toast.makeText(this@MainActivity, "Online", Toast.LENGTH_SHORT).show()
                            syncScansWithWebservice()
                        }
                        NetworkHelper.resetFlag()
                    }
                }
            }
        }, 0L, 3000L)
    }

    fun syncScansWithWebservice() {
        val devaluedTicketDao = DatabaseManager.getDatabase(this).scanDao()
        // Scans are only submitted when at least one is stored. ScansWebservice deletes them once
        // the server confirms them.
        if(devaluedTicketDao.getAll().isNotEmpty()) {
            // The submission reports to this activity's onFinished and onError.
            ScansWebservice(this, this).submitDevaluedTickets()
        }
    }

    /**
     * Callback from the hardware scanner service bound in initBarcodeScanner; it only runs between
     * onResume and onPause.
     */
    override fun onScan(barcode: String) {
        handleTicketNumber(barcode, ScanType.BARCODE)

    }
}
