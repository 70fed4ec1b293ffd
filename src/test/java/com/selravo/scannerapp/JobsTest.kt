/*
 * Drives the app's user-facing flows end to end through Robolectric against the stub backend, from
 * login and event choice to each way of checking a ticket and the screens that follow. Each test
 * starts from TestHost's reset and usually reaches a ready main screen through mainScreen and
 * selectStation. It then acts on views, dialogs, broadcasts and NFC intents. It asserts on the
 * intents started, the shared StaticAppData, Room rows and the server's own answer. Asynchronous
 * results are awaited with idleUntil rather than fixed waits, so the order of these calls matters.
 */
package com.selravo.scannerapp

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.selravo.scannerapp.data.DatabaseManager
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.data.enums.ScanType
import com.selravo.scannerapp.fcm.MyService
import com.selravo.scannerapp.webservice.subservices.TicketWebservice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

class JobsTest : TestHost() {

    @Test
    fun job1_login() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The wrong password keeps the login screen open, and the button becoming enabled again
        // marks the failed request as answered.
        val failed = login(main, "kasse", "falsch").get()
        idleUntil { failed.findViewById<View>(R.id.buttonLogin).isEnabled }
        assertEquals("Login fehlgeschlagen", dialog().message())

        // The same activity retries, so a failed attempt must leave its fields and button usable.
        failed.findViewById<EditText>(R.id.txtPassword).setText("geheim")
        failed.findViewById<View>(R.id.buttonLogin).performClick()
        assertEquals(EventSelectionActivity::class.java.name, nextStarted(failed).component!!.className)
        // A successful login fills StaticAppData with the organization id and event list that the
        // stub backend serves.
        assertEquals("7", StaticAppData.organizationId)
        assertEquals(listOf("Winterkonzert", "Matinee"), StaticAppData.eventList.map { it.name })

        // A fresh login screen shows the last name and password, which shows the credentials were
        // kept after success.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("kasse", again.findViewById<EditText>(R.id.txtLoginName).text.toString())
        assertEquals("geheim", again.findViewById<EditText>(R.id.txtPassword).text.toString())
    }

    @Test
    fun job2_chooseEvent() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val login = login(main.get(), "kasse", "geheim")
        val selection = launch<EventSelectionActivity>(nextStarted(login.get())).get()
        val list = selection.findViewById<RecyclerView>(R.id.eventList)
        // Tapping the first event loads its tickets into Room and closes the selection screen.
        list.tap(0)
        idleUntil { selection.isFinishing }
        // Resuming the login screen after the selection finished makes it finish too, unwinding
        // back to MainActivity.
        login.pause().resume()
        assertTrue(login.get().isFinishing)
        assertEquals(listOf("4711000001", "4711000002", "4711000003"),
            DatabaseManager.getDatabase(app).ticketDao().getAll().map { it.number })

        // an event the shop doesn't hold
        StaticAppData.eventList = listOf(StaticAppData.eventList[0].copy(eventId = 999))
        val other = Robolectric.buildActivity(EventSelectionActivity::class.java).setup().get()
        other.findViewById<RecyclerView>(R.id.eventList).tap(0)
        // The error shows as a dialog message, so the wait polls the latest dialog.
        idleUntil { latestMessage() == app.getString(R.string.error_event_not_today) }

        // Confirming the back dialog only sets exitToLoginOnNextChance, and MainActivity acts on
        // that flag at its next resume by starting the login screen.
        other.onBackPressed()
        assertEquals(app.getString(R.string.goto_login), dialog().message())
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(StaticAppData.exitToLoginOnNextChance)
        main.pause().resume()
        assertEquals(LoginActivity::class.java.name, nextStarted(main.get()).component!!.className)
    }

    @Test
    fun job3_mainScreen() {
        val main = mainScreen().get()
        // Reaching the main screen loads the event's control stations and the ticket map, and the
        // list adapter shows one row per station.
        assertEquals(listOf("Eingang Nord", "Eingang Süd", "Ausgang"), StaticAppData.controlStations.map { it.name })
        assertEquals(3, main.findViewById<RecyclerView>(R.id.rvControlStations).adapter!!.itemCount)
        assertEquals(4, StaticAppData.ticketMap.size)
        // The network starts online, so the offline label must not be shown.
        assertFalse(main.findViewById<View>(R.id.offlineModeLabel).visibility == View.VISIBLE)

        // Back on the main screen asks whether to return to the event list, and confirming starts
        // EventSelectionActivity.
        main.onBackPressed()
        assertEquals(app.getString(R.string.goto_events), dialog().message())
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(EventSelectionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun job4_controlStation() {
        val main = mainScreen().get()
        // Choosing a station shows its name and a zero entry count. It also stores the station's
        // id, here "2", under controlStation in the app's shared preferences.
        selectStation(main, "Eingang Süd")
        assertEquals("Eingang Süd", text(main, R.id.tvSelectedControlStation))
        assertEquals("Einlässe: 0", text(main, R.id.tvEntryCount))
        assertEquals("2", app.getSharedPreferences(app.packageName, 0).getString("controlStation", null))

        // Clearing the list first shows that confirming a station change reloads the stations from
        // the server.
        StaticAppData.controlStations.clear()
        main.findViewById<View>(R.id.llSelectedControlStationContainer).performClick()
        assertEquals(app.getString(R.string.change_control_station), dialog().message())
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        idleUntil { StaticAppData.controlStations.size == 3 }
    }

    @Test
    fun job5_typedTicketNumber() {
        val main = mainScreen().get()
        selectStation(main, "Eingang Nord")
        // The manual-input container opens a dialog with a text field. Confirming it checks the
        // number and starts the detail with the MANUAL_INPUT scan type and the server's
        // permission.
        main.findViewById<View>(R.id.clManualInputContainer).performClick()
        dialog().input().setText("4711000001")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        val detail = nextStarted(main)
        assertEquals(ScanType.MANUAL_INPUT, scanType(detail))
        assertTrue(permission(detail).permitted)
        assertEquals("Erika Mustermann", permission(detail).ticket!!.owner)

        // An unknown number gives a dialog whose message carries the number and whose title names
        // an unknown ticket.
        main.handleTicketNumber("999", ScanType.MANUAL_INPUT)
        idleUntil { latestMessage() == app.getString(R.string.ticket_not_found, "999") }
        assertEquals("Unbekannte Ticketnummer", dialog().findViewById<TextView>(R.id.alertTitle)!!.text)

        // offline, the ticket from Room: permitted unless devalued
        setOnline(false)
        main.handleTicketNumber("4711000002", ScanType.MANUAL_INPUT)
        assertTrue(permission(nextStarted(main)).permitted)
        // Devaluing the Room row by its uid makes the next offline check deny with the denied
        // status image.
        val dao = DatabaseManager.getDatabase(app).ticketDao()
        dao.devalueUpdate(true, dao.findByNumber("4711000002")!!.uid)
        main.handleTicketNumber("4711000002", ScanType.MANUAL_INPUT)
        assertEquals("ticket_status_denied", permission(nextStarted(main)).image)
    }

    @Test
    fun exitStationDevaluesAtOnce() {
        // At the station named Ausgang a checked ticket is devalued at once. No detail screen
        // opens, the entry count rises to 1 and the server then denies the ticket.
        val main = mainScreen().get()
        selectStation(main, "Ausgang")
        main.handleTicketNumber("4711000001", ScanType.MANUAL_INPUT)
        idleUntil { text(main, R.id.tvEntryCount) == "Einlässe: 1" }
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(serverSaysDevalued("4711000001"))
    }

    @Test
    fun job6_camera() {
        val main = mainScreen()
        selectStation(main.get(), "Eingang Nord")
        // The scan container starts ScannerActivity for a result with request code 100. The shadow
        // also records the same intent as a plain start.
        main.get().findViewById<View>(R.id.clCodeScanContainer).performClick()
        val request = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(100, request.requestCode)
        assertEquals(request.intent, shadowOf(main.get()).nextStartedActivity)
        // Granting the permission before launch lets the scanner open the camera instead of
        // asking.
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        val controller = launch<ScannerActivity>(request.intent)
        val scanner = controller.get()
        // the camera stopped by a pause starts again on resume
        fun cameraOpen() = Thread.getAllStackTraces().keys.any { it.name == "CameraHandlerThread" }
        assertTrue(cameraOpen())
        controller.pause()
        idleUntil { !cameraOpen() }
        controller.resume()
        assertTrue(cameraOpen())
        // A decoded QR result finishes the scanner. Its result code and intent are then handed to
        // MainActivity by hand through receiveResult.
        scanner.handleResult(Result("4711000003", null, null, BarcodeFormat.QR_CODE))
        assertTrue(scanner.isFinishing)
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        val detail = nextStarted(main.get())
        assertEquals(ScanType.QR, scanType(detail))

        // back from the ticket detail, the camera opens again
        launch<TicketDetailActivity>(detail).get().findViewById<View>(R.id.btnDevalue).performClick()
        // The detail was devalued just before this resume, and the resume starts the scanner for a
        // result again, so camera scans follow one after another.
        main.pause().resume()
        assertEquals(ScannerActivity::class.java.name, shadowOf(main.get()).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun cameraPermissionFlow() {
        // Launched without the permission, the scanner requests CAMERA at once.
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).lastRequestedPermission.requestedPermissions[0])
        // The denial is delivered by calling onRequestPermissionsResult directly with the
        // scanner's request code 1000.
        scanner.onRequestPermissionsResult(1000, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.camera_permission_description), dialog().message())
        // refused for good, so no rationale: "allow" leads to the app's settings
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(scanner).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun job7_deviceBarcodeScanner() {
        val main = mainScreen()
        selectStation(main.get(), "Eingang Nord")
        // The broadcast goes through the app context, so only a receiver registered by
        // MainActivity can react to it.
        val scan = Intent("com.barcodeservice.broadcast.string").putExtra("barcodedata", "4711000001\n")
        app.sendBroadcast(scan)
        assertEquals(ScanType.BARCODE, scanType(nextStarted(main.get())))

        // While the screen is paused its receiver is gone, so the same broadcast starts nothing.
        main.pause()
        app.sendBroadcast(scan)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(main.get()).nextStartedActivity)
    }

    @Test
    fun job8_nfcCard() {
        // NFC is declared present before launch, so MainActivity enables foreground dispatch,
        // which the shadow adapter records for it.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val main = mainScreen().get()
        val adapter = (main.getSystemService(Context.NFC_SERVICE) as NfcManager).defaultAdapter
        assertSame(main, shadowOf(adapter).enabledActivity)
        // With the adapter enabled, choosing a station shows the NFC setup container instead of
        // the deactivated dialog.
        shadowOf(adapter).setEnabled(true)
        selectStation(main, "Eingang Nord")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.clNfcSetupContainer).visibility)

        // the setup writes a new topic to the tag, then cards are read
        val tag = FakeTag(null)
        // The first tag arrives before any topic is set up, so the app writes to it and no ticket
        // check starts. The record must be text/plain and its payload must parse as a UUID, or
        // fromString throws.
        main.onNewIntent(Intent().putExtra(NfcAdapter.EXTRA_TAG, tag.tag))
        val written = tag.message!!.records[0]
        assertEquals("text/plain", String(written.type))
        UUID.fromString(String(written.payload))
        assertNull(shadowOf(main).nextStartedActivity)
        // A second tag that carries a ticket number starts the detail with the NFC_CARD scan type.
        main.onNewIntent(Intent().putExtra(NfcAdapter.EXTRA_TAG, FakeTag(card()).tag))
        assertEquals(ScanType.NFC_CARD, scanType(nextStarted(main)))
    }

    /**
     * A card holds one text/plain MIME record whose payload is the ticket number 4711000001.
     */
    private fun card() = NdefMessage(NdefRecord.createMime("text/plain", "4711000001".toByteArray()))

    @Test
    fun nfcDeactivatedDialogSkipsToReadingCards() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val main = mainScreen().get()
        selectStation(main, "Eingang Nord")
        assertEquals(app.getString(R.string.nfc_description_deactivated), dialog().message())
        dialog().press(DialogInterface.BUTTON_NEUTRAL)

        val tag = FakeTag(card())
        main.onNewIntent(Intent().putExtra(NfcAdapter.EXTRA_TAG, tag.tag))
        assertEquals(ScanType.NFC_CARD, scanType(nextStarted(main)))
        assertEquals("4711000001", String(tag.message!!.records[0].payload))
    }

    @Test
    fun job9_pushMessage() {
        val controller = mainScreen()
        val main = controller.get()
        selectStation(main, "Eingang Nord")
        // registered while the screen shows, once however often it resumes
        val receivers = { shadowOf(app as Application).getReceiversForIntent(Intent(app.packageName)).size }
        controller.pause()
        assertEquals(0, receivers())
        controller.resume()
        assertEquals(1, receivers())
        // The message data key carries a ticket number. The service rebroadcasts it limited to the
        // app's package, and the main screen checks it with the NFC scan type.
        val service = Robolectric.setupService(MyService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").addData("message", "4711000002").build())
        assertEquals(app.packageName, shadowOf(app as Application).broadcastIntents.last().`package`)
        val detail = nextStarted(main)
        assertEquals(ScanType.NFC, scanType(detail))

        // Confirming the ticket on the server is what later lets the station's entry count read 1.
        TicketWebservice(app).confirmTicket(permission(detail).ticket!!, ScanType.NFC)
        idleUntil { serverSaysDevalued("4711000002") }
        // The updateEntryCount push is sent again on each pass, because a fetch may answer before
        // the server has counted the entry.
        idleUntil {
            service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "updateEntryCount").build())
            text(main, R.id.tvEntryCount) == "Einlässe: 1"
        }
    }

    @Test
    fun job10_ticketDetail() {
        val main = mainScreen().get()
        selectStation(main, "Eingang Nord")
        main.handleTicketNumber("4711000001", ScanType.MANUAL_INPUT)
        val detail = launch<TicketDetailActivity>(nextStarted(main)).get()
        // The ticket number is shown in groups of four, four and two digits, so 4711000001 reads
        // "4711 0000 01".
        assertEquals(listOf("Winterkonzert", "Erika Mustermann", "4711 0000 01", "Erwachsene", "Hauptbühne", "A", "5", "12", "Gültig"),
            listOf(R.id.tvEvent, R.id.tvName, R.id.tvTicket, R.id.tvType, R.id.tvStage, R.id.tvBlock, R.id.tvRow, R.id.tvSeat, R.id.tvTicketStatus).map { text(detail, it) })
        assertEquals(R.drawable.ticket_status_permitted, shadowOf(detail.findViewById<View>(R.id.vTicketStatus).background).createdFromResId)
        assertEquals(app.getString(R.string.devalue), text(detail, R.id.btnDevalue))

        // Devaluing finishes the detail and marks the Room row devalued at once, while the server
        // learns of it asynchronously.
        detail.findViewById<View>(R.id.btnDevalue).performClick()
        assertTrue(detail.isFinishing)
        assertTrue(DatabaseManager.getDatabase(app).ticketDao().findByNumber("4711000001")!!.devalued)
        idleUntil { serverSaysDevalued("4711000001") }

        // checked again: denied, in the server's "scanned before" shape, with only the cancel button
        main.handleTicketNumber("4711000001", ScanType.MANUAL_INPUT)
        val again = launch<TicketDetailActivity>(nextStarted(main)).get()
        assertEquals(R.drawable.ticket_status_denied, shadowOf(again.findViewById<View>(R.id.vTicketStatus).background).createdFromResId)
        assertEquals(app.getString(R.string.cancel_season), text(again, R.id.btnDevalue))
    }

    @Test
    fun job12_refreshTickets() {
        val main = mainScreen().get()
        // Clearing the in-memory list shows that refresh reloads the event's three tickets and
        // then shows a toast.
        StaticAppData.tickets.clear()
        main.findViewById<View>(R.id.refreshButton).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.tickets_updated) }
        assertEquals(3, StaticAppData.tickets.size)
    }
}
