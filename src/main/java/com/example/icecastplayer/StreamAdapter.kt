/*
 * Lists playable streams as cards that show title, group and an online badge, and reports a tapped
 * stream through onStreamClick. Statuses keyed by URL and the selected URL are set apart from the
 * list, and every setter redraws all rows, so statuses can arrive before or after the streams they
 * describe. Both are matched to a row by the stream's URL.
 */
package com.example.icecastplayer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class StreamAdapter(
    private val onStreamClick: (StreamItem) -> Unit
) : RecyclerView.Adapter<StreamAdapter.ViewHolder>() {

    private var items: List<StreamItem> = emptyList()
    private var onlineStatuses: Map<String, Boolean?> = emptyMap()
    private var selectedUrl: String? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardRoot: View = view.findViewById(R.id.cardRoot)
        val titleText: TextView = view.findViewById(R.id.titleText)
        val groupText: TextView = view.findViewById(R.id.groupText)
        val statusBadgeText: TextView = view.findViewById(R.id.streamStatusBadgeText)
    }

    fun submitList(streams: List<StreamItem>) {
        items = streams
        notifyDataSetChanged()
    }

    /**
     * Keyed by URL: an absent key or null shows "checking", true online and false offline.
     */
    fun setStreamOnlineStatuses(statuses: Map<String, Boolean?>) {
        onlineStatuses = statuses.toMap()
        notifyDataSetChanged()
    }

    fun setSelectedUrl(url: String?) {
        // Returns early on the same URL to skip a full redraw; null clears the highlight, since a
        // stream's url is never null.
        if (url == selectedUrl) return
        selectedUrl = url
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_stream, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val stream = items[position]
        holder.titleText.text = stream.title
        holder.groupText.text = stream.group
        holder.statusBadgeText.setText(
            when (onlineStatuses[stream.url]) {
                true -> R.string.stream_status_online
                false -> R.string.stream_status_offline
                null -> R.string.stream_status_checking
            }
        )
        holder.cardRoot.setBackgroundResource(
            if (stream.url == selectedUrl) R.drawable.bg_station_badge else R.drawable.bg_station_card
        )
        holder.itemView.setOnClickListener { onStreamClick(stream) }
    }
}
