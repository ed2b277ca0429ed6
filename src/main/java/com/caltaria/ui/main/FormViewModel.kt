/*
 * Holds the state and helpers for a form screen. init fetches three stored settings (logo,
 * supervisor, officer) from the repository as LiveData. The server fetch methods pass the same
 * settingGetListener to the repository, and callers read it only through getSettingGetListener.
 * The class also formats the current date, resizes and EXIF-rotates bitmaps, and orders form
 * entries with images before signatures. init must run before any method that uses userRepository.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.support.media.ExifInterface

import com.caltaria.controller.jetpack.Archive
import com.caltaria.controller.jetpack.User
import com.caltaria.controller.jetpack.UserRepository
import com.caltaria.controller.recyclerview.FormAdapter
import com.google.firebase.firestore.FirebaseFirestore

import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

class FormViewModel : ViewModel() {

    /**
     * Stays null until init runs, so every method that dereferences it with !! throws if init has
     * not been called.
     */
    private var userRepository: UserRepository? = null
    private val requestCode = mutableMapOf(
        "PICK_IMAGE_MULTIPLE" to 1,
        "REQUEST_TAKE_PHOTO" to 2,
        "REQUEST_WRITE_EXTERNAL_STORAGE" to 3
    )

    var photoPath = ""
    var settingLogoDatabase: LiveData<User>? = null
        private set
    var settingSupervisorDatabase: LiveData<User>? = null
        private set
    var settingOfficerDatabase: LiveData<User>? = null
        private set
    /**
     * Values may be null, and getSettingData returns this map itself, so changes made by callers
     * land here.
     */
    private val settingData = mutableMapOf<String, JSONObject?>()
    private val settingGetListener = MutableLiveData<JSONObject>()

    fun init(userRepository: UserRepository) {
        this.userRepository = userRepository
        // The null checks mean a second init on the same instance keeps the existing LiveData
        // objects, so observers stay attached, while userRepository is still replaced.
        if (settingLogoDatabase == null) settingLogoDatabase =
            userRepository.getUser("settingLogo")
        if (settingSupervisorDatabase == null) settingSupervisorDatabase =
            userRepository.getUser("settingSupervisor")
        if (settingOfficerDatabase == null) settingOfficerDatabase =
            userRepository.getUser("settingOfficer")
    }

    /**
     * A name that is not a key in requestCode makes !! throw instead of returning a default.
     */
    fun getRequestCode(requestName: String): Int {
        return requestCode[requestName]!!
    }

    fun getTime(): String {
        // A new formatter on each call in the default locale: day without leading zero, short
        // month name, four-digit year.
        val currentDate = SimpleDateFormat("d MMM yyyy")
        val calendar: Calendar = Calendar.getInstance()
        return currentDate.format(calendar.time)
    }

    /**
     * Recycles bm unless it comes back as the result, so callers use only the result. Example:
     * 400x200 resized to 100x100 scales width by 0.25 and height by 0.5.
     */
    fun getResizedBitmap(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        // toFloat avoids integer division, since 100 / 400 would give 0 instead of 0.25.
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        val resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false)
        // createBitmap hands back bm itself when nothing is scaled
        if (resizedBitmap != bm) bm.recycle()
        return resizedBitmap
    }

    fun setSettingData(keyData: String, valueData: JSONObject?) {
        settingData[keyData] = valueData
    }

    fun getSettingData(): MutableMap<String, JSONObject?> {
        return settingData
    }

    fun getSettingLogoServer(db: FirebaseFirestore, allData: JSONObject) {
        // All three server fetches share settingGetListener, so one observer sees every result.
        userRepository!!.getSettingLogo(db, allData, settingGetListener)
    }

    fun getSettingSupervisorServer(db: FirebaseFirestore, allData: JSONObject) {
        userRepository!!.getSettingSupervisor(db, allData, settingGetListener)
    }

    fun getSettingOfficerServer(db: FirebaseFirestore, allData: JSONObject) {
        userRepository!!.getSettingOfficer(db, allData, settingGetListener)
    }

    fun getSettingGetListener(): LiveData<JSONObject> {
        return settingGetListener
    }

    fun setArchive(archive: Archive) {
        userRepository!!.setArchive(archive)
    }

    /**
     * Keeps only entries of type 2 (images) and 3 (signatures) and drops all others. Example:
     * types [3, 2, 1, 2] give [image, image, signature], each group in source order.
     */
    fun getSorteredData(srcData: MutableList<FormAdapter.FormObject>): JSONArray {
        var mResultArray = JSONArray()
        var signatureList = JSONArray()
        for (x in srcData.indices) {
            if (srcData[x].typeCode == 2) {
                val imageJSON = srcData[x].formData
                // put writes into the adapter's own formData object, not a copy.
                imageJSON.put("typeCode", 2)
                mResultArray.put(imageJSON)
            } else if (srcData[x].typeCode == 3) {
                val signatureJSON = srcData[x].formData
                signatureJSON.put("typeCode", 3)
                signatureList.put(signatureJSON)
            }
        }
        // Appending signatures after the first loop places every signature after every image.
        for (x in 0 until signatureList.length()) {
            mResultArray.put(signatureList.get(x))
        }
        return mResultArray
    }

    fun getBitmapOriented(uri: Uri, mBitmap: Bitmap): Bitmap {
        val ei = ExifInterface(uri.path)
        val orientation =
            ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        val rotate = exifToDegrees(orientation)
        val matrix = Matrix()
        // The check leaves the matrix as identity for an undefined tag. Mirrored orientations also
        // map to 0 degrees, so they are not corrected. For ROTATE_90 the output has width and
        // height swapped.
        if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
            matrix.preRotate(rotate.toFloat())
        }

        // Unlike getResizedBitmap, mBitmap is not recycled here.
        val oriented =
            Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.width, mBitmap.height, matrix, true)
        return oriented
    }

    private fun exifToDegrees(exifOrientation: Int) = when (exifOrientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }

}
