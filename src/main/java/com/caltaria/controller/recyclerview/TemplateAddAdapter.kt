/*
 * Lists empty label rows while a template is being created, with one row per list entry. The
 * entries carry no data, so every row has a blank text field and a radio group reset to its first
 * option. The trash button sends the row's current position to the listener, which must remove the
 * entry and notify the adapter.
 */
package com.caltaria.controller.recyclerview

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioGroup

import com.caltaria.R

class TemplateAddAdapter(
    internal var context: Context,
    internal var templateAddObject: List<TemplateAddObject>,
    internal var templateAddListener: TemplateAddListener
): RecyclerView.Adapter<TemplateAddAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_label, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.mTrash.setOnClickListener {
            // adapterPosition is read when the click happens, so it stays correct after earlier
            // rows are removed. It can be NO_POSITION (-1) while the holder is detached or an
            // update is pending.
            templateAddListener.delete(holder.adapterPosition)
        }

        // The radio group is reset on every bind so a recycled row does not keep the choice made
        // in the previous row.
        holder.mTag.check(R.id.radioButton_label_item_5_1)
    }

    override fun getItemCount(): Int {
        // The count falls back to 0 if reading the size throws.
        return try {
            templateAddObject.size
        } catch (e: Exception) {
            0
        }
    }

    inner class MyViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var mLabel: EditText = view.findViewById(R.id.editText_label_item_2)
        var mTrash: ImageButton = view.findViewById(R.id.imageButton_label_item_3)
        var mTag: RadioGroup = view.findViewById(R.id.radioGroup_label_item_5)
    }

    /**
     * Has no fields; only the number of instances matters.
     */
    class TemplateAddObject()
    interface TemplateAddListener {
        fun delete(position: Int)
    }
}
