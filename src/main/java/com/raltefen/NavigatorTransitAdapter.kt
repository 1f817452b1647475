/*
 * Shows transit operators, held as raw JSON objects, as RecyclerView rows with a name and a
 * details line. A click hands the bound object back through the constructor callback. DiffUtil
 * matches rows by "id", falling back to "onestop_id", and compares contents by serialized JSON
 * text.
 */
package com.raltefen

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class NavigatorTransitAdapter(
    private val onItemClicked: (JSONObject) -> Unit
) : ListAdapter<JSONObject, NavigatorTransitAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_navigator_transit, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
        // The listener is reset on every bind, so a recycled row reports the item it now shows,
        // not an earlier one.
        holder.itemView.setOnClickListener { onItemClicked(item) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.transitName)
        private val details: TextView = view.findViewById(R.id.transitDetails)

        fun bind(item: JSONObject) {
            name.text = item.optString("name", "Unknown Operator")

            // optString returns an empty string for a missing key, and a JSON null can come back
            // as the text "null"; both fall back to the generic hint.
            details.text =
                item.optString("short_name")
                    .takeIf { it.isNotBlank() && it != "null" }
                    ?: "Transit operator — tap for nearby stops or routes"
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<JSONObject>() {
        override fun areItemsTheSame(oldItem: JSONObject, newItem: JSONObject): Boolean {
            val oldId = oldItem.optString("id").ifBlank { oldItem.optString("onestop_id") }
            val newId = newItem.optString("id").ifBlank { newItem.optString("onestop_id") }
            // Items with neither id never match, so DiffUtil replaces them rather than moving
            // them.
            return oldId.isNotBlank() && oldId == newId
        }

        override fun areContentsTheSame(oldItem: JSONObject, newItem: JSONObject): Boolean {
            return oldItem.toString() == newItem.toString()
        }
    }
}
