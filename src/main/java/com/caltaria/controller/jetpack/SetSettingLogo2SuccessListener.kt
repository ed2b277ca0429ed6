/*
 * When a logo update succeeds, this marks the response JSON successful with a fixed message and
 * publishes it through the LiveData. It then copies logoURL and logoPosition from mData into a new
 * JSON, which SetSettingLogo2Block saves in the background.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnSuccessListener
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class SetSettingLogo2SuccessListener(
    val repository: UserRepository,
    private val aData: JSONObject,
    private val mData: HashMap<String, Any>,
    private val settingLogoSetListener: MutableLiveData<JSONObject>
) : OnSuccessListener<Void> {

    override fun onSuccess(result: Void?) {
        aData.put("isSuccess", true)
        aData.put("responseData", "Update data berhasil")
        val dataJSON = JSONObject()
        // A key missing from mData gives null, and JSONObject.put with a null value removes the
        // key, so the saved JSON then lacks that field.
        dataJSON.put("logoURL", mData.get("logoURL"))
        dataJSON.put("logoPosition", mData.get("logoPosition"))
        settingLogoSetListener.value = aData
        repository.doAsync(null, SetSettingLogo2Block(this, dataJSON))
    }

}
