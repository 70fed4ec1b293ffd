/*
 * Shows one scanned ticket with its check result and lets the user devalue it. onCreate reads a
 * Permission and a ScanType from the intent extras, fills in the ticket fields, and hides the
 * empty stage, block and seat rows. It also styles the status area from the permission. For a
 * ticket that may be devalued, the button marks it devalued in the local database. Offline, it
 * also queues a Scan record unless one with that number exists; online, it confirms the ticket
 * with the web service. Both button variants finish the activity and turn a CAMERA screen status
 * into TICKET_DETAIL.
 */
package com.selravo.scannerapp

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.selravo.scannerapp.data.DatabaseManager
import com.selravo.scannerapp.data.Permission
import com.selravo.scannerapp.data.Scan
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.data.enums.ScanType
import com.selravo.scannerapp.data.enums.ScreenStatus
import com.selravo.scannerapp.extensions.toDrawableResId
import com.selravo.scannerapp.utils.Log
import com.selravo.scannerapp.utils.NetworkHelper
import com.selravo.scannerapp.webservice.subservices.TicketWebservice

import kotlinx.android.synthetic.main.activity_ticket_detail.*

const val EXTRA_PERMISSION = "ticketNumber"
const val EXTRA_SCAN_TYPE = "scanType"
private const val LOG_TAG = "TicketDetailActivity"

class TicketDetailActivity : AppCompatActivity() {

    private lateinit var permission: Permission
    private lateinit var scanType: ScanType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_detail)

        // Both extras are required: each cast throws if its extra is missing or of another type.
        permission = intent?.extras?.get(EXTRA_PERMISSION) as Permission
        scanType = intent?.extras?.get(EXTRA_SCAN_TYPE) as ScanType

        permission.ticket?.let { ticket ->
            tvEvent.text = ticket.event
            tvName.text = ticket.owner
            // ticket number shown in groups of four characters
            tvTicket.text = ticket.number.chunked(4).joinToString(" ")
            tvType.text = ticket.type

            tvStage.text = ticket.stage

            tvBlock.text = ticket.block

            ticket.seat?.let { seat ->
                val parts = seat.replace("Reihe ", "").replace(" Sitz ", "").split(",")

                if (parts.size == 2) {
                    tvRow.text = parts[0]
                    tvSeat.text = parts[1]
                } else {
                    tvRow.text = "-"
                    tvSeat.text = "-"
                }
            }

            // The stage can arrive as the literal text "null", which is hidden like a missing
            // value.
            if (ticket.stage == "null" || ticket.stage.isNullOrEmpty()) {
                tvStageHeader.visibility = View.GONE
                tvStage.visibility = View.GONE
            }

            if (ticket.block.isNullOrEmpty()) {
                tvBlockHeader.visibility = View.GONE
                tvBlock.visibility = View.GONE
            }

            if (ticket.seat.isNullOrEmpty()) {
                tvRow.visibility = View.GONE
                tvRowHeader.visibility = View.GONE
                tvSeat.visibility = View.GONE
                tvSeatHeader.visibility = View.GONE
            }
        }

        vTicketStatus.setBackgroundResource(permission.image.toDrawableResId())
        tvTicketStatus.text = permission.title
        tvTicketMessage.text = permission.message
        // INVISIBLE rather than GONE keeps the message's space in the layout.
        tvTicketMessage.visibility = if (permission.message != null) View.VISIBLE else View.INVISIBLE

        // should only be possible if ticket is offline ticket, else permitted should be true
        if (permission.ticket == null || permission.ticket?.isOfflineTicket!! || !permission.permitted) {
            btnDevalue.setText(R.string.cancel_season)
            btnDevalue.setOnClickListener {
                // Only a CAMERA status is replaced; other statuses are left as they are.
                if (StaticAppData.screenStatus == ScreenStatus.CAMERA) {
                    StaticAppData.screenStatus = ScreenStatus.TICKET_DETAIL
                }

                finish()
            }
        } else {
            btnDevalue.setText(R.string.devalue)
            btnDevalue.setOnClickListener {
                val ticket = permission.ticket
                // The ticket is marked devalued locally first, in every case, before the network
                // is checked.
                DatabaseManager.getDatabase(applicationContext).ticketDao().devalueUpdate(true, ticket!!.uid)

                // A second devalue of the same number while offline does not queue a duplicate
                // Scan row.
                if (!NetworkHelper.isDeviceOnline(this) && DatabaseManager.getDatabase(this).scanDao().findByNumber(ticket.number) == null) {
                    try {
                        // A null selected event throws inside this try as well, so it also reverts
                        // the devalue.
                        DatabaseManager.getDatabase(applicationContext).scanDao().insert(
                            Scan(
                                ticket.number,
                                scanType.type,
                                StaticAppData.selectedEvent!!.eventId,
                                StaticAppData.selectedControlStation.id.toString()
                            )
                        )
                    } catch (e: Exception) {
                        // A scan that could not be queued would never be synced, so the ticket is
                        // not kept devalued either.
                        Log.e(LOG_TAG, "Could not queue the scan", e)
                        DatabaseManager.getDatabase(applicationContext).ticketDao().devalueUpdate(false, ticket.uid)
                    }
                }

                if (NetworkHelper.isDeviceOnline(this)) {
                    // A ticket that was devalued while online is confirmed here instead of being
                    // queued.
                    TicketWebservice(this).confirmTicket(permission.ticket!!, scanType)
                }

                if (StaticAppData.screenStatus == ScreenStatus.CAMERA) {
                    StaticAppData.screenStatus = ScreenStatus.TICKET_DETAIL
                }

                finish()
            }
        }
    }
}
