/*
 * Keeps the template screen's data across view recreation: the repository's cached template record
 * plus two result streams that the repository fills for server reads and deletes. init has to run
 * before either server call, since userRepository is lateinit. The fragment observes the streams
 * only as read-only LiveData.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.caltaria.controller.jetpack.User
import com.caltaria.controller.jetpack.UserRepository
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

import org.json.JSONObject

class TemplateViewModel : ViewModel() {
    
    private lateinit var userRepository: UserRepository
    
    /**
     * Fetched once per ViewModel; later init calls keep it, so observers registered earlier stay
     * attached.
     */
    private var templateDatabase: LiveData<User>? = null
    
    private val templateGetListener = MutableLiveData<JSONObject>()
    
    /**
     * Receives delete outcomes as well as the refreshed template array that the fragment filters
     * out.
     */
    private val templateDeleteListener = MutableLiveData<JSONObject>()
    
    fun init(userRepository: UserRepository) {
        this.userRepository = userRepository
        if (this.templateDatabase == null) {
            templateDatabase = userRepository.getUser("template")
        }
    }
    
    fun getTemplateDatabase(): LiveData<User>? {
        return templateDatabase
    }
    
    fun getTemplateServer(db: FirebaseFirestore , allData: JSONObject) {
        this.userRepository.readTemplate(db , allData , this.templateGetListener)
    }
    
    fun getTemplateGetListener(): LiveData<JSONObject> {
        return this.templateGetListener
    }
    
    fun deleteTemplateServer(storage: FirebaseStorage ,  db: FirebaseFirestore , allData : JSONObject) {
        this.userRepository.deleteTemplate(storage , db , allData , this.templateDeleteListener)
    }
    
    fun getTemplateDeleteListener(): LiveData<JSONObject> {
        return this.templateDeleteListener
    }
    
}
