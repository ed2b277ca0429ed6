/*
 * Displays saved templates, each held as a JSON object, as rows with an icon button and a title
 * read from the object's "fileName" key. Tapping the icon passes that row's JSON to the listener's
 * detail callback. Long-pressing tints the icon and opens a popup menu with icons, whose three
 * items send the same JSON to the edit, delete or QR code callbacks; the tint is removed when the
 * menu closes. The adapter holds only the list and listener it was given, so the caller must
 * notify it whenever the list changes.
 */
package com.caltaria.controller.recyclerview

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.view.menu.MenuPopupHelper
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.caltaria.R

import javax.inject.Singleton

import org.json.JSONObject

@Singleton
class TemplateAdapter(
    internal var context: Context,
    internal var templateObject: List<TemplateObject>,
    internal var templateListener: TemplateListener
): RecyclerView.Adapter<TemplateAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_template, parent, false)

        return MyViewHolder(view)
    }

    @SuppressLint("RestrictedApi")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The click handlers below capture this object, so each bind of a recycled holder replaces
        // them with handlers for the new position.
        val formDataObject = templateObject[position].formData

        holder.mIcon.setOnClickListener {
            Log.d("REPORTMAKER", "TemplateAdapter/47 : $formDataObject")
            templateListener.goToDetailListener(formDataObject)
        }

        // getString throws a JSONException when "fileName" is missing, which fails the bind, so
        // every template object needs this key.
        holder.mTitle.text = formDataObject.getString("fileName")

        holder.mIcon.setOnLongClickListener {
            // The red background marks the pressed row while its menu is open; the dismiss
            // listener set below puts the normal background back.
            holder.mIcon.setBackgroundResource(R.drawable.background_template_item_red)
            val popup = PopupMenu(holder.mIcon.context, it)

            popup.inflate(R.menu.item_template)
            popup.setOnMenuItemClickListener {
                when {
                    // Item ids map 1 to edit, 2 to delete and 3 to QR code; any other id does
                    // nothing, but the click is still reported as handled.
                    it.itemId == R.id.item_template_1 -> templateListener.editItemListener(formDataObject)
                    it.itemId == R.id.item_template_2 -> templateListener.deleteItemListener(formDataObject)
                    it.itemId == R.id.item_template_3 -> templateListener.showQRCodeListener(formDataObject)
                }

                true
            }

            // MenuPopupHelper is used so the popup menu can show its item icons
            val menuHelper = MenuPopupHelper(context, popup.menu as MenuBuilder, it)

            // The popup's own show() is never called; the helper displays the popup's menu
            // instead, anchored to the long-pressed view, so that icons can appear.
            menuHelper.setForceShowIcon(true)
            menuHelper.setOnDismissListener { holder.mIcon.setBackgroundResource(R.drawable.background_template_item) }
            menuHelper.show()

            // Returning true consumes the long press, so the tap handler does not also fire when
            // the finger lifts.
            true
        }
    }

    override fun getItemCount(): Int {
        return templateObject.size
    }

    inner class MyViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var mIcon: ImageButton = view.findViewById(R.id.imageButton_template_item_1)
        var mTitle: TextView = view.findViewById(R.id.textView_template_item_2)
    }

    class TemplateObject(var formData: JSONObject)
    interface TemplateListener {
        fun editItemListener(detailData: JSONObject)
        fun deleteItemListener(detailData: JSONObject)
        fun showQRCodeListener(detailData: JSONObject)
        fun goToDetailListener(detailData: JSONObject)
    }
}
