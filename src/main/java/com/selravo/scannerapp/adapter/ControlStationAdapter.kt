/*
 * Shows the shared control station list in a RecyclerView. onCreateViewHolder inflates one
 * row_control_station row, and onBindViewHolder takes the station at that position from
 * StaticAppData.controlStations and lets the holder fill in its name. The item count is read from
 * the same list on every call, so changes to that list show only after the adapter is refreshed.
 */
package com.selravo.scannerapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.selravo.scannerapp.R
import com.selravo.scannerapp.data.ControlStation
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.interfaces.ControlStationClickInterface

class ControlStationAdapter(private val delegate: ControlStationClickInterface): RecyclerView.Adapter<ControlStationAdapter.CSViewHolder>() {
    class CSViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * The click listener captures this station, so a reused row points at its new station
         * again on every bind and taps always report the station currently shown.
         */
        fun bind(controlStation: ControlStation, delegate: ControlStationClickInterface) {
            val title = itemView.findViewById<AppCompatTextView>(R.id.tvControlStationName)
            title.text = controlStation.name
            itemView.setOnClickListener { delegate.onControlStationSelected(controlStation) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CSViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_control_station, parent, false)
        return CSViewHolder(view)
    }

    override fun getItemCount(): Int {
        return StaticAppData.controlStations.count()
    }

    override fun onBindViewHolder(holder: CSViewHolder, position: Int) {
        val controlStation = StaticAppData.controlStations[position]
        holder.bind(controlStation, delegate)
    }
}
