/*
 * Passes template-import requests from the scanner fragment to UserRepository.importTemplate and
 * exposes the reply as LiveData. The repository writes its JSON result into
 * templateImportListener, which the fragment observes. init must run before setTemplateImport, or
 * the !! dereference throws.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.caltaria.controller.jetpack.UserRepository
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.json.JSONObject

class QRCodeScanViewModel : ViewModel() {

    private var userRepository: UserRepository? = null
    private var templateImportListener = MutableLiveData<JSONObject>()

    fun init(userRepository: UserRepository){
        this.userRepository=userRepository
    }

    fun setTemplateImport(db: FirebaseFirestore, storage: FirebaseStorage, allData: JSONObject){
        userRepository!!.importTemplate(db,storage, allData,templateImportListener)
    }

    fun getTemplateImportGetListener(): LiveData<JSONObject?> {
        return templateImportListener
    }

}
