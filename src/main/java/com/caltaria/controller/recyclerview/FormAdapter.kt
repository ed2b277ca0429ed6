/*
 * Renders an editable form as a RecyclerView list of JSONObject entries, each tagged with a
 * typeCode: 1 is a label with a text field, 2 is an image, and 3 is a signature picture with a
 * name. Every row inflates the same item_form layout, which holds all variants, and
 * onBindViewHolder shows only the part that matches the entry's typeCode. Images load through
 * Picasso from an android.net.Uri stored under imageData, and load failures go to the
 * FormListener. A typeCode other than 1, 2 or 3 changes no view, so a recycled holder keeps what
 * it showed before.
 */
package com.caltaria.controller.recyclerview

import android.content.Context
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.caltaria.R
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import org.json.JSONObject

class FormAdapter (
    internal var context: Context,
    internal var formObject: MutableList<FormObject>,
    internal var formListener: FormListener
) : RecyclerView.Adapter<FormAdapter.MyViewHolder>(){

    /**
     * formData must carry label and tag for type 1, imageData for type 2, and imageData plus
     * signatureName for type 3.
     */
    class FormObject (
        internal var formData: JSONObject,
        internal var typeCode: Int // type code: 1 (text), 2 (image), 3 (signature)
    )

    interface FormListener {
        fun editTextListener(position: Int, value: String)
        /**
         * Receives the exception that Picasso reports for a failed load, which may be null.
         */
        fun onFailedListener(e: Exception?)
    }

    /**
     * Holds the views of all three entry kinds; binding hides the ones the entry does not use.
     */
    inner class MyViewHolder (view: View): RecyclerView.ViewHolder(view) {

        internal var mTitle: TextView = view.findViewById(R.id.textView_item_form_1_1)
        internal var mForm: EditText = view.findViewById(R.id.editText_item_form_1_2)
        internal var mImage: ImageView = view.findViewById(R.id.imageView_form_item_3)
        /* Main Layout */
        internal var mLayout: ConstraintLayout = view.findViewById(R.id.constraintLayout_item_form_1)
        internal var mLayout2: ConstraintLayout = view.findViewById(R.id.constraintLayout_item_form_2)
        /* Signature */
        internal var mImageSignature : ImageView = view.findViewById(R.id.imageView_item_form_2_1)
        internal var mSignatureName : TextView = view.findViewById(R.id.textView_item_form_2_2)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_form, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val formData = formObject[position].formData

        val typeCode = formObject[position].typeCode

        // Holders are recycled, so each type sets the visibility of all three layouts.
        if (typeCode == 2) {

            /* Image Type */

            /* Turn off another layout */
            holder.mLayout.visibility = View.GONE
            holder.mLayout2.visibility = View.GONE

            holder.mImage.visibility = View.VISIBLE

            // The value must be a Uri object itself, not its string form, or the cast throws
            // ClassCastException.
            val imageUri = formData.get("imageData") as Uri

            // resize(512, 512) decodes the image to exactly 512 by 512 pixels whatever the
            // source's aspect ratio. The memory policies bypass Picasso's cache, so an edited
            // image at the same Uri reloads.
            Picasso.get()
                .load(imageUri)
                .resize(512, 512)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(holder.mImage, object : Callback {
                    override fun onSuccess() {}
                    override fun onError(e: Exception?) {
                        formListener.onFailedListener(e)
                    }
                })

        } else if (typeCode == 1) {

            holder.mLayout.visibility = View.VISIBLE
            holder.mImage.visibility = View.GONE
            holder.mLayout2.visibility = View.GONE

            holder.mTitle.text = formData.getString("label")

            // Only the "Banyak baris" tag changes height, to 150 dp converted with the screen
            // density, e.g. 300 px at density 2.0; other tags get the layout's wrap_content back.
            if (formData.getString("tag").equals("Banyak baris", true)) {
                /* Set multitextline property */
                val params = holder.mForm.layoutParams
                val r = context.resources
                params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, r.displayMetrics).toInt()
                // Reassigning layoutParams makes the view lay itself out again; editing the height
                // field alone would not take effect.
                holder.mForm.layoutParams = params

            } else {
                // Needed because a holder recycled from a multi-line entry would otherwise keep
                // its enlarged height.
                holder.mForm.layoutParams = holder.mForm.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
            }

        } else if (typeCode == 3) {

            /* Signature Type */

            /* Turn off another layout */
            holder.mLayout.visibility = View.GONE
            holder.mImage.visibility = View.GONE
            holder.mLayout2.visibility = View.VISIBLE

            // Same Uri requirement as in the image branch.
            val imageUri = formData.get("imageData") as Uri

            Picasso.get()
                .load(imageUri)
                .resize(512, 512)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(holder.mImageSignature, object : Callback {
                    override fun onSuccess() {}
                    override fun onError(e: Exception?) {
                        formListener.onFailedListener(e)
                    }
                })

            // The name is set right away, while the signature picture arrives later from the
            // asynchronous load.
            holder.mSignatureName.text = formData.getString("signatureName")

        }

    }

    override fun getItemCount(): Int {
        // Returns the list size, or 0 if reading it throws.
        return try {
            formObject.size
        } catch (e: Exception) {
            0
        }
    }

}
