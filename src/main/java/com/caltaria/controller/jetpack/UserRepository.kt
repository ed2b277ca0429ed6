/*
 * Sits between callers and two back ends: a local DAO, reached on background threads through
 * doAsync, and Firebase Auth, Storage and Firestore. Each Firebase operation is a chain of
 * numbered steps, where one step's success callback starts the next step and passes along the same
 * allData JSONObject, which gains values on the way, for example QRCode changing from a local Uri
 * or bytes to a download URL string. Results never come back as return values; listener objects
 * write them into the MutableLiveData the caller supplies, each filling a fresh response
 * JSONObject. Templates live under user/{uid}/template/{fileName} in both Storage and Firestore,
 * settings under user/{uid}/setting, and archives under user/{uid}/archive.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.ByteArrayInputStream
import javax.inject.Singleton
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Keeps no mutable fields of its own, so calls share only the injected DAO and whatever LiveData
 * objects callers pass in.
 */
@Singleton
class UserRepository (private val webservice: Webservice, val userDao: UserDao) {

    /**
     * Returns at once; the DAO insert runs later on doAsync's background pool, so a caller cannot
     * assume the row exists when this returns.
     */
    fun setUser(user: User) {
        doAsync {
            userDao.createUser(user)
        }
    }

    /**
     * Same fire-and-forget pattern as setUser, applied to one archive row.
     */
    fun setArchive(archive: Archive) {
        doAsync {
            userDao.createArchive(archive)
        }
    }

    /**
     * Not wrapped in doAsync, because the DAO hands back a LiveData whose value reaches observers
     * later rather than being read here.
     */
    fun getUser(name: String) : LiveData<User> {
        return userDao.readUser(name)
    }

    /**
     * Returns every local archive row the DAO matches for this email, as a list delivered through
     * LiveData.
     */
    fun getArchive(email: String) : LiveData<List<Archive>> {
        return userDao.readArchive(email)
    }

    /**
     * Background delete keyed only by name, which matches the key getUser reads by.
     */
    fun deleteUser(name: String) {
        doAsync {
            userDao.deleteUser(name)
        }
    }

    /**
     * The DAO receives both fileName and email, so it is given both values to pick the row.
     */
    fun deleteArchive(fileName : String, email: String) {
        doAsync {
            userDao.deleteArchive(fileName, email)
        }
    }

    //firebase
    fun login(allData: JSONObject, auth : FirebaseAuth, context: Context, loginListener: MutableLiveData<JSONObject>) {
        // Left empty here; LoginCompleteListener fills it with the sign-in outcome and posts it to
        // loginListener, using the repository, auth and context it is given.
        val response = JSONObject()

        // getString throws JSONException when email or password is absent, so a malformed request
        // fails here before any network call.
        val email = allData.getString("email")
        val password = allData.getString("password")
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(
                LoginCompleteListener(
                    this,
                    response,
                    auth,
                    context,
                    loginListener
                )
            )
    }

    /**
     * Sends the reset mail; ResetPasswordCompleteListener reports the result on
     * resetPasswordListener whether the send succeeds or fails.
     */
    fun resetPassword(allData: JSONObject, auth: FirebaseAuth, resetPasswordListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val email = allData.getString("email")

        auth.sendPasswordResetEmail(email).addOnCompleteListener (
            ResetPasswordCompleteListener(response, resetPasswordListener))
    }

    /**
     * First step of creating a template: uploads the file whose Uri is in allData["QRCode"] to
     * user/{uid}/template/{fileName}, asks for its download URL, then hands off to addTemplate2
     * for the Firestore record. QRCode must hold a Uri here, or the cast below throws
     * ClassCastException.
     */
    fun addTemplate(storage: FirebaseStorage, db: FirebaseFirestore, allData: JSONObject, templateAddListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val dbStorage = storage.reference.child("user/${allData.getString("uid")}/template/${allData.getString("fileName")}")
        // Overwrites QRCode with the URL string in the caller's own allData, so the same object
        // can no longer pass the Uri cast on a second addTemplate call.
        fun onSuccessListener(uri: Uri) {
            allData.put("QRCode",uri.toString())
            addTemplate2(db, allData, templateAddListener)
        }
        val upload = dbStorage.putFile(allData.get("QRCode") as Uri)
        // The complete listener runs on every outcome of the URL task, while the success lambda
        // runs only when a URL was obtained; both report to templateAddListener.
        upload.continueWithTask (AddTemplateDownloadUrlContinuation(dbStorage)).addOnCompleteListener(
            AddTemplateUploadCompleteListener(
                response,
                templateAddListener
            )
        )
            .addOnSuccessListener {
            onSuccessListener(it)
        }.addOnFailureListener(
            AddTemplateFailureListener(
                response,
                templateAddListener
            )
        )
    }

    /**
     * Writes the Firestore record with set, which replaces any existing document with the same
     * fileName. Every value is flattened to a String; for example an isAutomaticDate of 1 is
     * stored as "1".
     */
    private fun addTemplate2(db: FirebaseFirestore, allData: JSONObject, templateAddListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val map = HashMap<String, String>()
        map["QRCode"] = allData.getString("QRCode")
        map["title"] = allData.getString("title")
        // getJSONArray requires "data" to be an array; it is stored as its JSON text, so readers
        // must parse it back.
        map["data"] = allData.getJSONArray("data").toString()
        map["isAutomaticDate"] = allData.getInt("isAutomaticDate").toString()
        map["hasOfficerSignature"] = allData.getInt("hasOfficerSignature").toString()
        map["hasSupervisorSignature"] = allData.getInt("hasSupervisorSignature").toString()
        map["hasLogo"] = allData.getInt("hasLogo").toString()

        db.collection("user")
            .document(allData.getString("uid"))
            .collection("template")
            .document(allData.getString("fileName"))
            .set(map)
            .addOnSuccessListener(
                AddTemplate2SuccessListener(response, allData, templateAddListener))
            .addOnFailureListener(
                AddTemplate2FailureListener(response, templateAddListener))
    }

    /**
     * Fetches the whole template collection for one uid in a single query;
     * ReadTemplateSuccessListener gets the repository along with the response to build the reply.
     */
    fun readTemplate(db: FirebaseFirestore, allData: JSONObject, templateGetListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val uid = allData.getString("uid")
        val template = db.collection("user").document(uid).collection("template")

        template.get().addOnSuccessListener(ReadTemplateSuccessListener(this, response, templateGetListener)).
            addOnFailureListener(
                ReadTemplateFailureListener(
                    response,
                    templateGetListener
                )
            )
    }

    /**
     * Chooses the update path by comparing names. On a rename, for example oldFileName "a" to
     * fileName "b", it deletes Storage object a, uploads b, deletes Firestore document a and
     * writes document b. With the same name it skips Storage and only rewrites the Firestore
     * document, storing QRCode as getString returns it.
     */
    fun updateTemplate(storage: FirebaseStorage, db: FirebaseFirestore, allData: JSONObject, templateUpdateListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        if (allData.getString("oldFileName") != allData.getString("fileName")) {
            val dbStorage = storage.reference.child("user/${allData.getString("uid")}/template/${allData.getString("oldFileName")}")
            // The old Storage object is deleted before the new upload starts, so if the upload
            // then fails, neither file is in Storage.
            dbStorage.delete().addOnSuccessListener {
                    updateTemplate2(storage, db, allData, templateUpdateListener) }
                .addOnFailureListener(
                    UpdateTemplateFailureListener(
                        response,
                        templateUpdateListener
                    )
                )
        } else {
            updateTemplate4(db, allData, templateUpdateListener)
        }
    }

    /**
     * Rename path only: uploads allData["QRCode"], which must be a Uri, under the new fileName,
     * then replaces it with the download URL before updateTemplate3.
     */
    fun updateTemplate2(storage: FirebaseStorage, db: FirebaseFirestore, allData: JSONObject, templateUpdateListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val dbStorage = storage.reference.child("user/${allData.getString("uid")}/template/${allData.getString("fileName")}")

        fun onSuccessListener (uri: Uri) {
            allData.put("QRCode",uri.toString())
            updateTemplate3(db, allData, templateUpdateListener)
        }
        val upload = dbStorage.putFile(allData.get("QRCode") as Uri)
        upload.continueWithTask (UpdateTemplate2Continuation(dbStorage)).addOnCompleteListener(
            UpdateTemplate2CompleteListener(
                response,
                templateUpdateListener
            )
        ).addOnSuccessListener { it ->
            onSuccessListener(it)
        }
    }

    /**
     * Deletes the Firestore document under oldFileName. Its success handler starts both a
     * template-list refresh and the final write, and both report to templateUpdateListener, so
     * observers can receive two separate values.
     */
    private fun updateTemplate3(db: FirebaseFirestore,  allData: JSONObject, templateUpdateListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val dbFS = db.collection("user").document(allData.getString("uid")).collection("template")
        fun onSuccessListener() {
            val data = JSONObject()
            data.put("uid", allData.getString("uid"))
            // readTemplate gets a new object holding only uid, because it needs nothing else from
            // allData.
            readTemplate(db, data, templateUpdateListener)
            updateTemplate4(db, allData, templateUpdateListener)
        }

        dbFS.document(allData.getString("oldFileName")).delete().addOnSuccessListener {
            onSuccessListener()
        }.addOnFailureListener(
            UpdateTemplate3FailureListener(
                response,
                templateUpdateListener
            )
        )
    }

    /**
     * Last update step, reached from both paths. Unlike addTemplate2, it reads the item list from
     * "itemList", so update requests must supply that key rather than "data".
     */
    private fun updateTemplate4(db: FirebaseFirestore, allData: JSONObject, templateUpdateListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()

        val map = HashMap<String, String>()
        map["title"] = allData.getString("title")
        map["data"] = allData.getJSONArray("itemList").toString()
        map["QRCode"] = allData.getString("QRCode")
        map["isAutomaticDate"] = allData.getInt("isAutomaticDate").toString()
        map["hasOfficerSignature"] = allData.getInt("hasOfficerSignature").toString()
        map["hasSupervisorSignature"] = allData.getInt("hasSupervisorSignature").toString()
        map["hasLogo"] = allData.getInt("hasLogo").toString()

        // set overwrites the document, so fields the map leaves out are dropped from the stored
        // template.
        db.collection("user")
            .document(allData.getString("uid"))
            .collection("template")
            .document(allData.getString("fileName"))
            .set(map)
            .addOnSuccessListener(
                UpdateTemplate4SuccessListener(
                    response,
                    allData,
                    templateUpdateListener
                )
            )
            .addOnFailureListener(
                UpdateTemplate4FailureListener(response, templateUpdateListener)
            )
    }

    /**
     * Deletes the Storage file first and the Firestore document only after that succeeds; if the
     * Storage delete fails, for instance because the file is absent, the document is kept and
     * DeleteTemplateFailureListener reports.
     */
    fun deleteTemplate(storage: FirebaseStorage, db: FirebaseFirestore, allData: JSONObject, deleteTemplateListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val dbStorage = storage.reference.child("user/${allData.getString("uid")}/template/${allData.getString("fileName")}")
        dbStorage.delete().addOnSuccessListener {
            deleteTemplate2(db, allData, deleteTemplateListener)
        }.addOnFailureListener(
            DeleteTemplateFailureListener(
                response,
                deleteTemplateListener
            )
        )
    }

    /**
     * Removes the template's Firestore document, then refreshes the list and reports success on
     * the same LiveData.
     */
    fun deleteTemplate2(db: FirebaseFirestore, allData: JSONObject, deleteTemplateListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val dbFS = db.collection("user").document(allData.getString("uid")).collection("template")

        fun onSuccessListener() {
            val data = JSONObject()
            data.put("uid", allData.getString("uid"))
            // This only starts a query; its result reaches deleteTemplateListener through a
            // separate callback, alongside the success message set below.
            readTemplate(db, data, deleteTemplateListener)

            response.put("isSuccess", true)
            response.put("responseData", "template telah dihapus")
            // Assigning value rather than postValue depends on this callback running on the main
            // thread.
            deleteTemplateListener.value = response
        }

        dbFS.document(allData.getString("fileName")).delete().addOnSuccessListener {
            onSuccessListener()
        }.addOnFailureListener(
            DeleteTemplate2FailureListener(
                response,
                deleteTemplateListener
            )
        )
    }

    /**
     * Uploads the logo bytes to the fixed path user/{uid}/setting/logo, so each call replaces the
     * previous logo. allData must carry a ByteArrayInputStream under imageBAIS and a HashMap under
     * data, or the casts below throw.
     */
    fun setSettingLogo(storage: FirebaseStorage, db: FirebaseFirestore, allData: JSONObject, settingLogoSetListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()

        val imageInputStream = (allData.get("imageBAIS") as ByteArrayInputStream)
        val uid = allData.getString("uid")
        val data = allData.get("data") as HashMap<String, String>
        val dbStorage = storage.reference.child("user/$uid/setting/logo")
        val upload = dbStorage.putStream(imageInputStream)
        // Adds logoURL to the caller's data map itself, then wraps uid and that map in a new
        // JSONObject for the Firestore step.
        fun onSuccessListener(uri: Uri) {
            data["logoURL"] = uri.toString()
            val storageData = JSONObject()
            storageData.put("uid", uid)
            storageData.put("data", data)
            setSettingLogo2(db, storageData, settingLogoSetListener)
        }

        upload.continueWithTask (SettingLogoUploadContinuation(dbStorage)
        ).addOnCompleteListener (
            SettingLogoUrlCompleteListener(response, settingLogoSetListener)
        ).addOnSuccessListener {
            onSuccessListener(it)
        }
    }

    /**
     * set replaces the whole logo settings document with the map, so keys the caller left out are
     * removed.
     */
    private fun setSettingLogo2(db: FirebaseFirestore,  allData: JSONObject, settingLogoSetListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()

        val uid = allData.getString("uid")
        val map = allData.get("data") as HashMap<String, Any>

        db.collection("user").document(uid)
            .collection("setting").document("logo")
            .set(map).addOnSuccessListener(
                SetSettingLogo2SuccessListener(
                    this,
                    response,
                    map,
                    settingLogoSetListener
                )
            ).addOnFailureListener(
                SetSettingLogo2FailureListener(response, settingLogoSetListener)
            )
    }

    /**
     * Reads the single logo settings document; the success listener gets the repository to build
     * its reply.
     */
    fun getSettingLogo(db: FirebaseFirestore, allData: JSONObject, settingLogoGetListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val uid = allData.getString("uid")
        val settingLogo = db.collection("user").document(uid)
            .collection("setting").document("logo")

        settingLogo.get().addOnSuccessListener(
            GetSettingLogoSuccessListener(
                this,
                response,
                settingLogoGetListener
            )
        ).addOnFailureListener(
            GetSettingLogoFailureListener(
                response,
                settingLogoGetListener
            )
        )
    }

    /**
     * Same write pattern as the logo setting but with no upload: the caller's map goes straight to
     * setting/officer, replacing the document.
     */
    fun setSettingOfficer(db: FirebaseFirestore, allData: JSONObject, settingOfficerSetListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val uid = allData.getString("uid")
        val map = allData.get("data") as HashMap<String, Any>

        db.collection("user").document(uid)
            .collection("setting").document("officer")
            .set(map).addOnSuccessListener(
                SetSettingOfficerSuccessListener(
                    this,
                    response,
                    map,
                    settingOfficerSetListener
                )
            ).addOnFailureListener(
                SetSettingOfficerFailureListener(response, settingOfficerSetListener)
            )
    }

    /**
     * Reads setting/officer; a missing document still reaches the success listener, since get only
     * fails on query errors.
     */
    fun getSettingOfficer(db: FirebaseFirestore, allData: JSONObject, settingOfficerGetListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val uid = allData.getString("uid")
        val settingOfficer = db.collection("user").document(uid)
            .collection("setting").document("officer")

        settingOfficer.get().addOnSuccessListener(
            GetSettingOfficerSuccessListener(
                this,
                response,
                settingOfficerGetListener
            )
        ).addOnFailureListener(
            GetSettingOfficerFailureListener(
                response,
                settingOfficerGetListener
            )
        )
    }

    /**
     * Replaces setting/supervisor with the caller's map, mirroring setSettingOfficer.
     */
    fun setSettingSupervisor(db: FirebaseFirestore, allData: JSONObject, settingSupervisorSetListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val uid = allData.getString("uid")
        val map = allData.get("data") as HashMap<String, Any>

        db.collection("user").document(uid)
            .collection("setting").document("supervisor")
            .set(map).addOnSuccessListener(
                SetSettingSupervisorSuccessListener(
                    this,
                    response,
                    map,
                    settingSupervisorSetListener
                )
            ).addOnFailureListener(
                SetSettingSupervisorFailureListener(response, settingSupervisorSetListener)
            )
    }

    /**
     * Reads setting/supervisor and reports through the supervisor listeners.
     */
    fun getSettingSupervisor(db: FirebaseFirestore, allData: JSONObject, settingSupervisorGetListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val uid = allData.getString("uid")
        val settingSupervisor = db.collection("user").document(uid)
            .collection("setting").document("supervisor")

        settingSupervisor.get().addOnSuccessListener(
            GetSettingSupervisorSuccessListener(
                this,
                response,
                settingSupervisorGetListener
            )
        ).addOnFailureListener(
            GetSettingSupervisorFailureListener(
                response,
                settingSupervisorGetListener
            )
        )
    }

    /**
     * Copies another user's template into this user's space in four steps: read the sender's
     * document, download the sender's QR file, upload it under myUID, and write the new document.
     * Any Firestore read or download failure reports through ImportTemplateFailureListener.
     */
    fun importTemplate(db: FirebaseFirestore, storage: FirebaseStorage, allData: JSONObject, templateImportListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val myUID = allData.getString("myUID")
        val senderUID = allData.getString("senderUID")
        val fileName = allData.getString("fileName")

        db.collection("user").document(senderUID).collection("template").document(fileName)
            .get().addOnSuccessListener { it ->
                val data = JSONObject()
                data.put("myUID", myUID)
                data.put("senderUID", senderUID)
                data.put("fileName", fileName)
                data.put("title", it.getString("title"))
                data.put("data", it.getString("data"))
                // get keeps the stored types; since addTemplate2 saves flags as strings such as
                // "1", importTemplate4 relies on getInt accepting numeric strings.
                data.put("isAutomaticDate", it.get("isAutomaticDate"))
                data.put("hasOfficerSignature", it.get("hasOfficerSignature"))
                data.put("hasSupervisorSignature", it.get("hasSupervisorSignature"))
                data.put("hasLogo", it.get("hasLogo"))
                Log.d("REPORTMAKER", "UserRepository/706 : importTemplate1 executed")
                Log.d("REPORTMAKER", data.toString())
                importTemplate2(db, storage, data, templateImportListener)
            }.addOnFailureListener(
                ImportTemplateFailureListener(response, templateImportListener)
            )
    }

    /**
     * Downloads the sender's file at the same fileName, keeping fileName unchanged for the copy.
     */
    private fun importTemplate2(db: FirebaseFirestore, storage: FirebaseStorage, allData: JSONObject, templateImportListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val senderUID = allData.getString("senderUID")
        val fileName = allData.getString("fileName")
        val storageSender = storage.reference.child("user/$senderUID/template/$fileName")

        // The download is capped at 1 * 1024 * 1024 = 1,048,576 bytes. A larger QR file makes
        // getBytes fail, which routes to ImportTemplateFailureListener.
        storageSender.getBytes(1 * 1024 * 1024).addOnSuccessListener { it ->
            Log.d("REPORTMAKER", "UserRepository/730 : importTemplate2 executed")
            // Puts the raw bytes into allData under QRCode, where importTemplate3 casts them back
            // to ByteArray.
            allData.put("QRCode", it)
            importTemplate3(db, storage, allData, templateImportListener)
        }.addOnFailureListener(
            ImportTemplateFailureListener(
                response,
                templateImportListener
            )
        )
    }

    /**
     * Uploads the downloaded bytes to user/{myUID}/template/{fileName}, replacing any file already
     * there, then swaps QRCode for the new download URL.
     */
    private fun importTemplate3(db: FirebaseFirestore, storage: FirebaseStorage, allData: JSONObject, templateImportListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val myUID = allData.getString("myUID")
        val fileName = allData.getString("fileName")
        val storageMine = storage.reference.child("user/$myUID/template/$fileName")

        fun onSuccessListener (uri: Uri) {
            Log.d("REPORTMAKER", "UserRepository/774 : importTemplate3 executed")
            allData.put("QRCode", uri.toString())
            importTemplate4(db, allData, templateImportListener)
        }
        val upload = storageMine.putBytes(allData.get("QRCode") as ByteArray)
        upload.continueWithTask (ImportTemplateUploadContinuation(storageMine)
        ).addOnCompleteListener (ImportTemplateUrlCompleteListener(response, templateImportListener)
        ).addOnSuccessListener { it ->
            onSuccessListener(it)
        }
    }

    /**
     * Writes the copied template under myUID. "data" is copied as the string already stored, so
     * there is no JSONArray round trip as in addTemplate2.
     */
    private fun importTemplate4(db: FirebaseFirestore, allData: JSONObject, templateAddListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val map = HashMap<String, String>()
        map["QRCode"] = allData.getString("QRCode")
        map["title"] = allData.getString("title")
        map["data"] = allData.getString("data")
        map["isAutomaticDate"] = allData.getInt("isAutomaticDate").toString()
        map["hasOfficerSignature"] = allData.getInt("hasOfficerSignature").toString()
        map["hasSupervisorSignature"] = allData.getInt("hasSupervisorSignature").toString()
        map["hasLogo"] = allData.getInt("hasLogo").toString()

        db.collection("user")
            .document(allData.getString("myUID"))
            .collection("template")
            .document(allData.getString("fileName"))
            .set(map)
            .addOnSuccessListener(
                ImportTemplateAddSuccessListener(
                    response,
                    allData,
                    templateAddListener
                )
            )
            .addOnFailureListener(
                ImportTemplateAddFailureListener(response, templateAddListener)
            )
    }

    /**
     * Queries the archive collection in Firestore, which is separate from the local rows that
     * getArchive returns from the DAO.
     */
    fun readArchive(allData: JSONObject, db: FirebaseFirestore, archiveGetListener: MutableLiveData<JSONObject>) {
        val response = JSONObject()
        val uid = allData.getString("uid")
        val archive = db.collection("user").document(uid).collection("archive")

        archive.get().addOnSuccessListener(ReadArchiveSuccessListener(this, response, archiveGetListener)).
            addOnFailureListener(
                ReadArchiveFailureListener(
                    response,
                    archiveGetListener
                )
            )
    }
}
