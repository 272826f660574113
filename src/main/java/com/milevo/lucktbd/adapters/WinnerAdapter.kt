/*
 * Shows winners in a RecyclerView, with one row per Winner giving the name, a Bangla place label
 * and an amount text. The list is fixed at construction, so getItemCount stays the same for the
 * life of the adapter.
 */
package com.milevo.lucktbd.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.milevo.lucktbd.R
import com.milevo.lucktbd.models.Winner
import com.milevo.lucktbd.utils.toBangla

class WinnerAdapter(
    private val items: List<Winner>
) : RecyclerView.Adapter<WinnerAdapter.WinnerVH>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WinnerVH {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_item_winner, parent, false)
        return WinnerVH(view)
    }

    override fun onBindViewHolder(holder: WinnerVH, position: Int) {
        holder.name.text = items[position].name
        // Only the values 1, 2 and 3 set a label; for any other value this call does not write the
        // position view.
        when (items[position].position) {
            1 -> {
                holder.position.text = "প্রথম অবস্থান"
            }

            2 -> {
                holder.position.text = "দ্বিতীয় অবস্থান"
            }

            3 -> {
                holder.position.text = "তৃতীয় অবস্থান"
            }
        }
        // The amount is turned into its decimal string and passed through toBangla, and then a
        // space and the currency word are added; for example, 500 gives toBangla("500") followed
        // by " টাকা".
        holder.amount.text = items[position].amount.toString().toBangla() + " টাকা"
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class WinnerVH(view: View) : RecyclerView.ViewHolder(view) {
        val name: AppCompatTextView = view.findViewById(R.id.liWinnerName)
        val position: AppCompatTextView = view.findViewById(R.id.liWinnerPosition)
        val amount: AppCompatTextView = view.findViewById(R.id.liWinnerAmount)
    }

}
