/*
 * Shows a fixed list of participant name strings in a RecyclerView: onCreateViewHolder inflates
 * one participant row, and onBindViewHolder writes the string at that position into the row's name
 * view.
 */
package com.milevo.lucktbd.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.milevo.lucktbd.R

class ParticipantAdapter(
    private val items: List<String>
) : RecyclerView.Adapter<ParticipantAdapter.ParticipantVH>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantVH {
        // The parent is passed so that the row's layout params apply, and attachToRoot is false
        // because RecyclerView attaches the row itself.
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_item_participant, parent, false)
        return ParticipantVH(view)
    }

    override fun onBindViewHolder(holder: ParticipantVH, position: Int) {
        holder.name.text = items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ParticipantVH(view: View) : RecyclerView.ViewHolder(view) {
        val name: AppCompatTextView = view.findViewById(R.id.liParticipantName)
    }
}
