/*
 * When a supervisor update succeeds, this marks the response JSON successful with a fixed message
 * and publishes it through the LiveData. It then renames the two supervisor name and position
 * entries and the total from mData under "settingSupervisor" keys, and SetSettingSupervisorBlock
 * saves that JSON in the background.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnSuccessListener
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class SetSettingSupervisorSuccessListener(
    val repository: UserRepository,
    private val aData: JSONObject,
    private val mData: HashMap<String, Any>,
    private val settingSupervisorSetListener: MutableLiveData<JSONObject>
) : OnSuccessListener<Void> {

    override fun onSuccess(result: Void?) {
        aData.put("isSuccess", true)
        aData.put("responseData", "Update data berhasil")
        val dataJSON = JSONObject()
        // For example, mData's "supervisorName1" is stored as "settingSupervisorName1". A missing
        // mData key gives null, and put with null removes the key.
        dataJSON.put("settingSupervisorName1", mData.get("supervisorName1"))
        dataJSON.put("settingSupervisorPosition1", mData.get("supervisorPosition1"))
        dataJSON.put("settingSupervisorName2", mData.get("supervisorName2"))
        dataJSON.put("settingSupervisorPosition2", mData.get("supervisorPosition2"))
        dataJSON.put("settingSupervisorTotal", mData.get("supervisorTotal"))
        // Observers see success before the local save is even queued, so a later save error does
        // not change the published result.
        settingSupervisorSetListener.value = aData
        repository.doAsync(null, SetSettingSupervisorBlock(this, dataJSON))
    }

}
