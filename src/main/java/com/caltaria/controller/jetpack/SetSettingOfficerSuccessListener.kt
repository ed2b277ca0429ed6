/*
 * When an officer update succeeds, this marks the response JSON successful with a fixed message
 * and publishes it through the LiveData. It then renames the two officer name and position entries
 * and the total from mData under "settingOfficer" keys, and SetSettingOfficerBlock saves that JSON
 * in the background.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnSuccessListener
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class SetSettingOfficerSuccessListener(
    val repository: UserRepository,
    private val aData: JSONObject,
    private val mData: HashMap<String, Any>,
    private val settingOfficerSetListener: MutableLiveData<JSONObject>
) : OnSuccessListener<Void> {

    override fun onSuccess(result: Void?) {
        aData.put("isSuccess", true)
        aData.put("responseData", "Update data berhasil")
        val dataJSON = JSONObject()
        // For example, mData's "officerName1" is stored as "settingOfficerName1". A missing mData
        // key gives null, and put with null removes the key.
        dataJSON.put("settingOfficerName1", mData.get("officerName1"))
        dataJSON.put("settingOfficerPosition1", mData.get("officerPosition1"))
        dataJSON.put("settingOfficerName2", mData.get("officerName2"))
        dataJSON.put("settingOfficerPosition2", mData.get("officerPosition2"))
        dataJSON.put("settingOfficerTotal", mData.get("officerTotal"))
        // Observers see success before the local save is even queued, so a later save error does
        // not change the published result.
        settingOfficerSetListener.value = aData
        repository.doAsync(null, SetSettingOfficerBlock(this, dataJSON))
    }

}
