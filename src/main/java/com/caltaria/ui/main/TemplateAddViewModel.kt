/*
 * Holds the choices made while adding a template and sends a new template through UserRepository.
 * The screen sets the four Int options through their setters, calls init once, and then calls
 * addTemplate; the result is read by observing getTemplateAddListener.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.caltaria.controller.jetpack.UserRepository
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

class TemplateAddViewModel : ViewModel() {

    private var userRepository: UserRepository? = null
    private val mutableTemplateAddListener = MutableLiveData<JSONObject>()
    fun getTemplateAddListener(): LiveData<JSONObject> = mutableTemplateAddListener

    /**
     * Each option starts at 1 and keeps whatever Int it is given, with no range check.
     */
    private var logo: Int = 1
    fun getLogo() = logo
    fun setLogo(logo: Int) { this.logo = logo }
    private var officerSignature: Int = 1
    fun getOfficerSignature() = officerSignature
    fun setOfficerSignature(officerSignature: Int) { this.officerSignature = officerSignature }
    private var supervisorSignature: Int = 1
    fun getSupervisorSignature() = supervisorSignature
    fun setSupervisorSignature(supervisorSignature: Int) { this.supervisorSignature = supervisorSignature }
    private var automaticDate: Int = 1
    fun getAutomaticDate() = automaticDate
    fun setAutomaticDate(automaticDate: Int) { this.automaticDate = automaticDate }

    fun init(userRepository: UserRepository) {
        this.userRepository = userRepository
    }

    @Throws(JSONException::class)
    fun addTemplate(storage: FirebaseStorage, db: FirebaseFirestore, allData: JSONObject) {
        // Throws a NullPointerException if init was not called first. The same MutableLiveData is
        // passed on, so observers of getTemplateAddListener see whatever the repository sets on
        // it.
        userRepository!!.addTemplate(storage, db, allData, mutableTemplateAddListener)
    }

    /**
     * Gives fixed-width fields joined by underscores, from year to second, in the default locale
     * and time zone.
     */
    fun getNowDate(): String {
        val currentDateTime = Date()
        val dateFormat = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
        return dateFormat.format(currentDateTime)
    }
}
