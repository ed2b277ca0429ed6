/*
 * Shows archived form records in a RecyclerView, one item_archives row per JSONObject.
 * onBindViewHolder fills the title, file name and date from the record at each position and loads
 * a preview through Picasso. Row taps and the delete button pass that same JSONObject to the
 * owner's ArchiveListener. The adapter never edits archiveObject itself, so the owner must change
 * the list and then notify the adapter.
 */
package com.caltaria.controller.recyclerview

import android.annotation.SuppressLint
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.caltaria.R
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import org.json.JSONObject

class ArchiveAdapter (
    internal var context: Context,
    internal var archiveObject: MutableList<ArchiveObject>,
    internal var archiveListener: ArchiveListener
) : RecyclerView.Adapter<ArchiveAdapter.MyViewHolder>() {

    /**
     * onBindViewHolder reads title, fileName, date and data with getString and getJSONArray, which
     * throw JSONException if any of these keys is missing.
     */
    class ArchiveObject (
        internal var formData: JSONObject
    )

    /**
     * Both callbacks receive the record's JSONObject, not a position, so the owner has to locate
     * the item in the list itself.
     */
    interface ArchiveListener {
        fun goToDetailListener(detailData: JSONObject)
        fun deleteItemListener(detailData: JSONObject)
    }

    inner class MyViewHolder (view: View): RecyclerView.ViewHolder(view) {

        internal var mView: ConstraintLayout = view.findViewById(R.id.constraintLayout_item_archive)
        internal var mImage: ImageView = view.findViewById(R.id.imageView_item_archives_1)
        internal var mFileName: TextView = view.findViewById(R.id.textView_item_archives_2)
        internal var mTitle: TextView = view.findViewById(R.id.textView_item_archives_3)
        internal var mDate: TextView = view.findViewById(R.id.textView_item_archives_4)
        internal var mDeleteButton: ImageButton = view.findViewById(R.id.imageButton_item_archives_5)

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_archives, parent, false)
        return MyViewHolder(view)
    }

    @SuppressLint("RestrictedApi")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // The position indexes the list directly, so the list must not shrink without notifying
        // the adapter.
        val archiveDataObject = archiveObject[position].formData

        /* Set Title */
        holder.mTitle.text = archiveDataObject.getString("title")

        /* Set FileName */
        holder.mFileName.text = archiveDataObject.getString("fileName")

        /* Set Date */
        holder.mDate.text = archiveDataObject.getString("date")

        /* Set Image */
        val jsonArray = archiveDataObject.getJSONArray("data")
        // Only the first entry with typeCode 2 is loaded as the preview; later image entries are
        // ignored. A recycled holder's image and pending load are cleared first, so an entry with
        // none shows no image.
        Picasso.get().cancelRequest(holder.mImage)
        holder.mImage.setImageDrawable(null)
        var j = 0
        // Example: entries with typeCodes [1, 2, 2] load the imageUri at index 1 and then stop.
        while (j < jsonArray.length()) {
            if (jsonArray.getJSONObject(j).getInt("typeCode") == 2) {
                // fit() scales the image to the ImageView's laid-out size. The memory policies
                // skip Picasso's memory cache, so a replaced file at the same URI shows its new
                // content.
                Picasso.get().load(jsonArray.getJSONObject(j).getString("imageUri"))
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(holder.mImage)
                break
            }
            j++
        }

        // Rebinding a recycled holder replaces both listeners, so a tap reports the record that is
        // currently shown.
        holder.mView.setOnClickListener {
            Log.d("REPORTMAKER","TemplateAdapter/47 : $archiveDataObject")
            archiveListener.goToDetailListener(archiveDataObject)
        }

        holder.mDeleteButton.setOnClickListener {
            archiveListener.deleteItemListener(archiveDataObject)
        }
    }

    override fun getItemCount(): Int {
        return archiveObject.size
    }

}
