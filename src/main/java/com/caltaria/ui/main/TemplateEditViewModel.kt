/*
 * Holds the option state for editing a template and sends the update through UserRepository. It
 * follows the same order of calls as the add screen: set the four Int options, call init once,
 * then call updateTemplate and observe getTemplateUpdateListener for the result.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.caltaria.controller.jetpack.UserRepository
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.json.JSONException
import org.json.JSONObject

class TemplateEditViewModel : ViewModel() {

    private var userRepository: UserRepository? = null
    private val mutableTemplateUpdateListener = MutableLiveData<JSONObject>()
    fun getTemplateUpdateListener(): LiveData<JSONObject> = mutableTemplateUpdateListener

    /**
     * Defaults are 1 and setters accept any Int unchecked.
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
    fun updateTemplate(storage: FirebaseStorage, db: FirebaseFirestore, allData: JSONObject) {
        // Requires an earlier init, because userRepository!! fails while it is still null.
        // Observers of getTemplateUpdateListener see whatever the repository sets on the LiveData
        // passed to it.
        userRepository!!.updateTemplate(storage, db, allData, mutableTemplateUpdateListener)
    }

}
