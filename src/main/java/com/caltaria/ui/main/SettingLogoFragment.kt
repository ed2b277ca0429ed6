/*
 * Lets the user view and replace a stored logo image and choose its position: left, center or
 * right. On start it observes a cached User record whose value is parsed as JSON to fill the image
 * and radio group. It then asks the server for the same settings, keyed by the uid held in shared
 * preferences. A picked image is shown by onActivityResult; the save button reads the shown bitmap
 * back, compresses it and sends it with the chosen position through setLogoSetting. The view model
 * keeps the last loaded settings so a failed save can restore the view.
 */
package com.caltaria.ui.main

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.caltaria.MainActivity
import com.caltaria.R
import com.caltaria.controller.jetpack.User
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.HashMap
import kotlinx.android.synthetic.main.setting_logo_fragment.*
import org.json.JSONObject

class SettingLogoFragment: Fragment() {
    private lateinit var viewModel: SettingLogoViewModel

    // inflate view with xml layout
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.setting_logo_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(SettingLogoViewModel::class.java)
        viewModel.init((activity as MainActivity).getUserRepository())

        // settingLogoDatabase is nullable, so nothing is observed when it is null. The stored
        // value must be JSON with both logoURL and logoPosition, or getString throws.
        viewModel.settingLogoDatabase?.observe(this, Observer { user: User? ->
            if (user != null) {
                val data = JSONObject(user.value)
                // The holder keeps these settings so the save observer can restore them after a
                // failed upload.
                viewModel.setSettingLogoHolder(data)
                // NO_CACHE makes Picasso skip its disk cache when fetching the URL, and resize
                // scales the loaded image to 512 by 512.
                Picasso.get().load(data.getString("logoURL")).resize(512, 512).networkPolicy(NetworkPolicy.NO_CACHE).into(imageView_setting_logo_fragment_2)
                // The radio buttons are matched by child index 0, 1 and 2. Any other position
                // value leaves the current selection unchanged.
                when (data.getString("logoPosition")) {
                    "left" -> radioGroup_setting_logo_fragment_5.check(radioGroup_setting_logo_fragment_5.getChildAt(0).id)
                    "center" -> radioGroup_setting_logo_fragment_5.check(radioGroup_setting_logo_fragment_5.getChildAt(1).id)
                    "right" -> radioGroup_setting_logo_fragment_5.check(radioGroup_setting_logo_fragment_5.getChildAt(2).id)
                }
            }
        })

        val uidSend = JSONObject()
        // If no uid has been saved, an empty string is sent.
        uidSend.put("uid", context!!.getSharedPreferences("reportmaker", MODE_PRIVATE).getString("uid", ""))
        viewModel.getSettingLogoServer((activity as MainActivity).getViewModel().getDB(), uidSend)

        viewModel.getSettingLogoGetListener().observe(this, Observer { response ->
            if (response != null) {
                // Only failed responses show a pop-up; a successful one changes nothing here.
                if (!response.getBoolean("isSuccess")) (activity as MainActivity).popUp(response.getString("responseData"))
            }
        })

        button_setting_logo_fragment_3.setOnClickListener {
            val imageIntent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
            // The same request code is checked in onActivityResult to recognise this pick.
            startActivityForResult(imageIntent, viewModel.getRequestCode())
        }

        // Whatever the ImageView currently shows is what gets uploaded, either the server logo or
        // a newly picked image.
        button_setting_logo_fragment_7.setOnClickListener {
            // No bitmap is shown while a picked image loads or after it failed to load
            val drawable = imageView_setting_logo_fragment_2.drawable as? BitmapDrawable
                ?: return@setOnClickListener (activity as MainActivity).popUp("Gambar logo belum dimuat")
            val bitmap = drawable.bitmap
            val byteArrayOutputStream = ByteArrayOutputStream()
            // Quality 25 on the 0 to 100 scale favours a small upload over fidelity, and JPEG
            // drops any transparency.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 25, byteArrayOutputStream)
            val byteArrayInputStream = ByteArrayInputStream(byteArrayOutputStream.toByteArray())
            setLogoSetting(byteArrayInputStream)
        }

        viewModel.getSettingLogoSetListener().observe(this, Observer { response: JSONObject? ->
            if (response != null) {
                (activity as MainActivity).stopLoading()
                // Loading stops for every non-null response. A failure restores the last loaded
                // settings, or the placeholder image and center if none were loaded, and every
                // result then shows responseData.
                if (!response.getBoolean("isSuccess")) {
                    if (viewModel.getSettingLogoHolder() != null) {
                        val settingLogoHolder = viewModel.getSettingLogoHolder()
                        Picasso.get().load(settingLogoHolder!!.getString("logoURL")).networkPolicy(NetworkPolicy.NO_CACHE).into(imageView_setting_logo_fragment_2)
                        when (settingLogoHolder.getString("logoPosition")) {
                            "left" -> radioGroup_setting_logo_fragment_5.check(radioGroup_setting_logo_fragment_5.getChildAt(0).id)
                            "center" -> radioGroup_setting_logo_fragment_5.check(radioGroup_setting_logo_fragment_5.getChildAt(1).id)
                            "right" -> radioGroup_setting_logo_fragment_5.check(radioGroup_setting_logo_fragment_5.getChildAt(2).id)
                        }
                    } else {
                        imageView_setting_logo_fragment_2.setImageResource(R.drawable.ic_person_black_24dp)
                        radioGroup_setting_logo_fragment_5.check(radioGroup_setting_logo_fragment_5.getChildAt(1).id)
                    }
                }
                (activity as MainActivity).popUp(response.getString("responseData"))
            }
        })
    }

    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a missing intent leaves the current image in place.
        if (requestCode == viewModel.getRequestCode() && resultCode == Activity.RESULT_OK && data != null) {
            // The picked image is also scaled to 512 by 512, so an upload built from it has that
            // size.
            Picasso.get().load(data.data).resize(512, 512).networkPolicy(NetworkPolicy.NO_CACHE).into(imageView_setting_logo_fragment_2)
        }
    }

    private fun setLogoSetting(imageBAIS: ByteArrayInputStream) {
        val settingLogoChild: HashMap<String, String> = HashMap()
        // When no button is checked, checkedRadioButtonId is -1 and the map stays empty, so no
        // logoPosition is sent.
        when(radioGroup_setting_logo_fragment_5.checkedRadioButtonId) {
            R.id.radioButton_setting_logo_fragment_5_1 -> settingLogoChild["logoPosition"] = "left"
            R.id.radioButton_setting_logo_fragment_5_2 -> settingLogoChild["logoPosition"] = "center"
            R.id.radioButton_setting_logo_fragment_5_3 -> settingLogoChild["logoPosition"] = "right"
        }
        (activity as MainActivity).startLoading()
        val data = JSONObject()
        // The stream itself is placed in the JSONObject for the view model to read, rather than an
        // encoded string.
        data.put("imageBAIS", imageBAIS) // Blob of image to instance

        data.put("uid", context!!.getSharedPreferences("reportmaker", MODE_PRIVATE).getString("uid", "")) //User UID saved in shared preferences
        data.put("data", settingLogoChild) //Setting object to be updated on server

        // The result arrives through getSettingLogoSetListener, whose observer calls stopLoading
        // and undoes the startLoading call above.
        viewModel.setSettingLogo((activity as MainActivity).getViewModel().getStorage(), data, (activity as MainActivity).getViewModel().getDB())
    }

    companion object {
        fun newInstance(): SettingLogoFragment {
            return SettingLogoFragment()
        }
    }
}
