/*
 * Lists label rows for editing an existing template, binding each row from a JSON object that has
 * "label" and "tag" keys. The text field shows the label. The radio group starts on its first
 * option and moves to the second when the tag matches one fixed value, compared without regard to
 * case. Deleting works as in the add adapter: the current row position is sent to the listener.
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

import org.json.JSONObject

class TemplateEditAdapter(
        internal var context: Context,
        internal var templateEditObject: List<TemplateEditObject>,
        internal var templateEditListener: TemplateEditListener
): RecyclerView.Adapter<TemplateEditAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_label, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val detailData = templateEditObject[position].detailData

        // The default is set before the try block, so if a key is missing the first option remains
        // selected.
        holder.mTag.check(R.id.radioButton_label_item_5_1)

        try {
            // getString throws when a key is missing and the empty catch ignores the error. A
            // missing "label" therefore also skips the tag check and leaves the text field
            // unchanged.
            holder.mLabel.setText(detailData.getString("label"))

            // Passing true makes the comparison ignore case, so any capitalisation of the value
            // selects option 2, while any other tag keeps option 1.
            if (detailData.getString("tag").equals("Banyak baris", true)) {
                holder.mTag.check(R.id.radioButton_label_item_5_2)
            }
        } catch (e: Exception) { }

        holder.mTrash.setOnClickListener {
            templateEditListener.delete(holder.adapterPosition)
        }
    }

    override fun getItemCount(): Int {
        return try {
            templateEditObject.size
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
     * Wraps the JSON for a single row.
     */
    class TemplateEditObject(var detailData: JSONObject)
    interface TemplateEditListener {
        fun delete(position: Int)
    }
}
