/*
 * Turns a template query into a JSON array of template records, places it under responseData,
 * saves the whole result object in the background, and always notifies the LiveData observer. A
 * null snapshot instead gives isSuccess false with a fixed message, and nothing is saved.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

class ReadTemplateSuccessListener(
        val repository: UserRepository,
        val mData: JSONObject,
        val templateGetListener: MutableLiveData<JSONObject>)
    : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot?) {
        val dataArr = JSONArray()
        snapshot?. let { querySnapshot ->
            mData.put("isSuccess", true)
            querySnapshot.forEach { template ->
                val templateObj = JSONObject()
                templateObj.put("fileName", template.id)
                templateObj.put("QRCode", template.getString("QRCode"))
                templateObj.put("title", template.getString("title"))
                templateObj.put("data", template.getString("data"))
                // The flags are read with get, not getString, so their stored type, such as a
                // Boolean, is kept in the JSON.
                templateObj.put("isAutomaticDate", template.get("isAutomaticDate"))
                templateObj.put("hasOfficerSignature", template.get("hasOfficerSignature"))
                templateObj.put("hasSupervisorSignature", template.get("hasSupervisorSignature"))
                templateObj.put("hasLogo", template.get("hasLogo"))
                dataArr.put(templateObj)
            }
            mData.put("responseData", dataArr)

            // The save task serializes mData as it stands when the task runs, which includes
            // responseData.
            repository.doAsync(null, ReadTemplateSaveTask(this))
        } ?: kotlin.run {
            mData.put("isSuccess", false)
            mData.put("responseData", "Request Failed")
        }
        templateGetListener.value = mData
    }
}
