/*
 * Shows NavigatorPlace items in a RecyclerView, inflating one item_navigator_place row per place
 * and passing taps to the constructor callback. DiffCallback diffs each submitted list, matching
 * rows by id and rebinding those whose contents differ. ViewHolder fills the row's text views,
 * hiding the rating when it is not positive and showing charger counts only for ev_station places.
 */
package com.raltefen

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class NavigatorPlaceAdapter(
    private val onItemClicked: (NavigatorPlace) -> Unit
) : ListAdapter<NavigatorPlace, NavigatorPlaceAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_navigator_place, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
        // The listener is set again on every bind, so a recycled row reports its current item
        // rather than the one it showed before.
        holder.itemView.setOnClickListener { onItemClicked(item) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.placeName)
        private val address: TextView = view.findViewById(R.id.placeAddress)
        private val type: TextView = view.findViewById(R.id.placeType)
        private val rating: TextView = view.findViewById(R.id.placeRating)
        private val evAvailability: TextView = view.findViewById(R.id.tvEvAvailability)

        fun bind(item: NavigatorPlace) {
            name.text = item.name
            address.text = item.address
            type.text = item.type
            // A rating of 0.0 or below hides the view, and GONE also removes its space from the
            // layout.
            if (item.rating > 0.0) {
                rating.visibility = View.VISIBLE
                rating.text = item.rating.toString()
            } else {
                rating.visibility = View.GONE
            }

            // Matching ignores case, so "EV_Station" also shows the counts.
            if (item.type.lowercase() == "ev_station") {
                evAvailability.visibility = View.VISIBLE
                // Missing keys read as 0, so a station with no charger data shows 0 of 0 in red.
                val available = item.metadata.optInt("available_chargers", 0)
                val total = item.metadata.optInt("total_chargers", 0)
                evAvailability.text = itemView.context.getString(R.string.ev_availability, available, total)
                // Green when at least one charger is free, red otherwise.
                evAvailability.setTextColor(if (available > 0) 0xFF4CAF50.toInt() else 0xFFF44336.toInt())
            } else {
                evAvailability.visibility = View.GONE
            }
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<NavigatorPlace>() {
        override fun areItemsTheSame(oldItem: NavigatorPlace, newItem: NavigatorPlace): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: NavigatorPlace, newItem: NavigatorPlace): Boolean {
            // Uses NavigatorPlace's equals, so a row with the same id is rebound only when equals
            // reports a difference.
            return oldItem == newItem
        }
    }
}
