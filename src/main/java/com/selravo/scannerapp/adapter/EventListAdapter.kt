/*
 * Lists StaticAppData.eventList in a RecyclerView, with one cell_event per event. Binding writes
 * the name, the date and time, and a running number whose background shows whether the event falls
 * on today. Taps go to the delegate with the bound event. The list is read afresh on each count
 * and bind, so the adapter and the list have to stay in step.
 */
package com.selravo.scannerapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selravo.scannerapp.R
import com.selravo.scannerapp.data.Event
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.interfaces.EventListDelegateInterface

import java.text.SimpleDateFormat
import java.util.Date

class EventListAdapter(private val delegate: EventListDelegateInterface) : RecyclerView.Adapter<EventListAdapter.EventCellViewHolder>() {

    class EventCellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(event: Event, delegate: EventListDelegateInterface) {
            // Today's date is formatted again on every bind, so rows bound after midnight are
            // compared against the new day.
            val today = Date()
            // The check below uses startsWith on plain text, so this pattern has to match exactly
            // how eventDate begins.
            val formatter = SimpleDateFormat("dd.MM.yyyy")
            val currentDate = formatter.format(today)
            itemView.findViewById<TextView>(R.id.mainTitleLabel).text = event.name
            val dateText = "${event.eventDate} ${event.eventTime}"
            itemView.findViewById<TextView>(R.id.subtitleLabel).text = dateText
            // Pads to at least two characters: a runningId of 7 shows as "07", while 123 stays
            // "123".
            val idText = event.runningId.toString().padStart(2, '0')
            itemView.findViewById<TextView>(R.id.counterLabel).text = idText
            // eventDate is compared as text against today formatted as dd.MM.yyyy. Events on other
            // days get a white counter background; today's counter gets its own colour back, since
            // rows are reused.
            if (!event.eventDate.startsWith(currentDate)) {
                itemView.findViewById<TextView>(R.id.counterLabel).setBackgroundResource(android.R.color.white)
            } else {
                itemView.findViewById<TextView>(R.id.counterLabel).setBackgroundResource(R.color.counter_today)
            }

            // The listener captures this event, so a recycled cell reports the event it was last
            // bound to.
            itemView.setOnClickListener { delegate.onEventSelected(event) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventCellViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.cell_event, parent, false)
        return EventCellViewHolder(view)
    }

    override fun onBindViewHolder(holder: EventCellViewHolder, position: Int) {
        val event = StaticAppData.eventList[position]
        holder.bind(event, delegate)
    }

    override fun getItemCount(): Int {
        return StaticAppData.eventList.count()
    }

}
