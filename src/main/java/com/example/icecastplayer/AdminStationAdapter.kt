/*
 * Shows the admin list of managed stations as rows with name, URL, status switch, listener count
 * and edit and delete buttons, and hands each row's actions back through the three callbacks given
 * at construction. The station list and the counts are each replaced whole by submitList and
 * setListenerCounts, and both redraw every row, so the caller owns the data and must resubmit
 * after any change; the adapter never edits a station itself. Counts are looked up by station id
 * at bind time, so they can arrive before or after the list.
 */
package com.example.icecastplayer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

class AdminStationAdapter(
    private val onEdit: (ManagedStation) -> Unit,
    private val onDelete: (ManagedStation) -> Unit,
    private val onEnabledChanged: (ManagedStation, Boolean) -> Unit
) : RecyclerView.Adapter<AdminStationAdapter.ViewHolder>() {

    private var stations: List<ManagedStation> = emptyList()
    private var listenerCounts: Map<String, Int> = emptyMap()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.stationNameText)
        val urlText: TextView = view.findViewById(R.id.stationUrlText)
        val statusText: TextView = view.findViewById(R.id.stationStatusText)
        val statusSwitch: MaterialSwitch = view.findViewById(R.id.stationStatusSwitch)
        val listenerCountText: TextView = view.findViewById(R.id.stationListenerCountText)
        val editButton: MaterialButton = view.findViewById(R.id.editStationButton)
        val deleteButton: MaterialButton = view.findViewById(R.id.deleteStationButton)
    }

    fun submitList(list: List<ManagedStation>) {
        stations = list
        notifyDataSetChanged()
    }

    /**
     * Keyed by station id. AdminActivity stores its negative markers here too: -2 while loading,
     * -1 when the count could not be read.
     */
    fun setListenerCounts(counts: Map<String, Int>) {
        // Copied with toMap, so later edits to the caller's map do not reach the rows until the
        // next call.
        listenerCounts = counts.toMap()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = stations.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_admin_station, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val station = stations[position]
        val context = holder.itemView.context
        holder.nameText.text = station.label
        holder.urlText.text = station.url
        holder.statusText.setText(
            if (station.enabled) R.string.station_status_online else R.string.station_status_disabled
        )
        // The old listener is removed before the state is set, so binding a row reports no change.
        holder.statusSwitch.setOnCheckedChangeListener(null)
        holder.statusSwitch.isChecked = station.enabled
        // The lambda captures this row's station, so the callback gets the station bound here, not
        // whatever sits at the holder's position later.
        holder.statusSwitch.setOnCheckedChangeListener { _, isChecked -> onEnabledChanged(station, isChecked) }
        val count = listenerCounts[station.id]
        // A disabled station never shows a count. A missing id reads as loading, the same as -2;
        // any other negative, such as -1, reads as unavailable; 0 and above go to
        // getQuantityString, so 1 picks the singular form.
        holder.listenerCountText.text = when {
            !station.enabled -> context.getString(R.string.admin_listener_count_disabled)
            count == null || count == -2 -> context.getString(R.string.admin_listener_count_loading)
            count < 0 -> context.getString(R.string.admin_listener_count_unavailable)
            else -> context.resources.getQuantityString(R.plurals.admin_listener_count, count, count)
        }
        holder.editButton.setOnClickListener { onEdit(station) }
        holder.deleteButton.setOnClickListener { onDelete(station) }
    }
}
