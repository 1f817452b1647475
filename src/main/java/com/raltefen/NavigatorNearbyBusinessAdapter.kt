/*
 * Binds nearby businesses into rows, one inflated item layout per entry, and reports taps on each
 * row's navigate button through onNavigate. submitList keeps a copy of the incoming list and
 * redraws everything, and onBindViewHolder reads from that copy by position.
 */
package com.raltefen

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

/**
 * Lightweight list adapter for nearby business results.
 *
 * Shows the name, the address, the approximate distance, the optional rating
 * and the open/closed state of each business.
 */
class NavigatorNearbyBusinessAdapter(
    private val onNavigate: (NavigatorNearbyBusiness) -> Unit,
) : RecyclerView.Adapter<NavigatorNearbyBusinessAdapter.PlaceHolder>() {

    private var items: List<NavigatorNearbyBusiness> = emptyList()

    fun submitList(values: List<NavigatorNearbyBusiness>) {
        // The list is copied, so later changes to the caller's list only show up after another
        // submitList call; notifyDataSetChanged then rebinds every row.
        items = values.toList()
        notifyDataSetChanged()
    }

    class PlaceHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvNearbyName)
        val address: TextView = view.findViewById(R.id.tvNearbyAddress)
        val details: TextView = view.findViewById(R.id.tvNearbyDetails)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_navigator_nearby_business, parent, false)
        return PlaceHolder(view)
    }

    override fun onBindViewHolder(holder: PlaceHolder, position: Int) {
        val b = items[position]
        holder.name.text = b.name
        holder.address.text = b.address.ifBlank { "Address not provided" }

        // Only the parts that are present are joined. A business at 2.0 km with no rating or open
        // state shows just "1.2 mi", and one with none of them shows an empty line.
        holder.details.text = listOfNotNull(
            // Distance is delivered in kilometres and shown in miles.
            b.distanceKm?.let { String.format(Locale.US, "%.1f mi", it * 0.621371) },
            b.rating?.let { String.format(Locale.US, "★ %.1f", it) },
            b.openNow?.let { if (it) "Open" else "Closed" },
        ).joinToString("   ·   ")

        // The listener is set on every bind, so a recycled row navigates to the business it now
        // shows.
        holder.itemView.findViewById<View>(R.id.btnNearbyNavigate).setOnClickListener {
            onNavigate(b)
        }
    }
}
