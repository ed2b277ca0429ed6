/*
 * Drives the settings screens of a logged-in MainActivity under Robolectric and checks what each
 * save leaves behind: the Firestore document under user/<uid>/setting/<name> and the cached row
 * returned by Ui.row, whose value is parsed as JSON. The save tests log in, open a screen through
 * the third tab, edit it, save, and wait for the success toast. They then go back and reopen the
 * screen to check that the stored values are shown again. The officer and supervisor tests share
 * saveAndReopen, which receives each screen's view ids and a callback that pushes a failure into
 * that screen's view model. The last two tests write to Firestore directly and check only what
 * ends up cached.
 */
package com.caltaria

import android.app.Activity
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import com.caltaria.Ui.click
import com.caltaria.Ui.find
import com.caltaria.Ui.type
import com.caltaria.controller.jetpack.SetSettingOfficerFailureListener
import com.caltaria.controller.jetpack.SetSettingSupervisorFailureListener
import com.caltaria.ui.main.SettingOfficerViewModel
import com.caltaria.ui.main.SettingSupervisorViewModel
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Selects the tab at index 2, then clicks the given setting button. The idle step sits between
     * the two so that the tab's views exist when the button is looked up. The `!!` fails the test
     * if the layout has fewer than three tabs.
     */
    private fun openSetting(activity: MainActivity, button: Int) {
        activity.find<TabLayout>(R.id.tabLayout_home_fragment_2).getTabAt(2)!!.select()
        Ui.idle()
        activity.click(button)
    }

    /**
     * Reads user/<uid>/setting/<name>, taking the uid from the app's preferences. The snapshot is
     * assigned only inside the success listener, and the wait condition is that assignment. A
     * document that does not exist still yields a non-null snapshot whose exists() is false.
     */
    private fun document(activity: MainActivity, name: String): DocumentSnapshot? {
        var snapshot: DocumentSnapshot? = null
        FirebaseFirestore.getInstance().collection("user").document(Ui.prefs(activity).getString("uid", "")!!)
            .collection("setting").document(name).get().addOnSuccessListener { snapshot = it }
        Ui.waitFor("document $name") { snapshot != null }
        return snapshot
    }

    /** An image file, as a gallery app would hand it back. */
    fun pickImage(activity: MainActivity, color: Int) {
        // nanoTime makes each file name unique, so two picks in one test do not overwrite each
        // other's file.
        val file = File(activity.cacheDir, "picked${System.nanoTime()}.png")
        // A 64×48 bitmap filled with one colour. showsBlue samples its pixel (10, 10), which lies
        // inside it.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Takes the activity the screen started for a result. It must be a GET_CONTENT request, so
        // the screen's logo-pick button has to be clicked before this call.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Ui.idle()
    }

    /** Whether the view shows the blue picture (the saved logo is a lossy JPEG of it). */
    private fun showsBlue(view: ImageView) = (view.drawable as? BitmapDrawable)?.bitmap?.getPixel(10, 10)
        ?.let { Color.blue(it) > 200 && Color.red(it) < 50 && Color.green(it) < 50 } ?: false

    @Test
    fun logoIsUploadedSavedCachedAndShownAgain() {
        val activity = Ui.logIn()
        openSetting(activity, R.id.button_setting_fragment_3)
        activity.click(R.id.button_setting_logo_fragment_3)
        pickImage(activity, Color.BLUE)
        // Saving before the picked image has loaded only says so.
        activity.click(R.id.button_setting_logo_fragment_7)
        // The toast is checked straight after the click, before the picked image has appeared in
        // the view.
        assertEquals("Gambar logo belum dimuat", Ui.toast())
        val image = activity.find<ImageView>(R.id.imageView_setting_logo_fragment_2)
        // The second save is only expected to succeed once the image view shows the blue bitmap.
        Ui.waitFor("picked image") { showsBlue(image) }
        // This radio button is the one the document later records as "right".
        activity.click(R.id.radioButton_setting_logo_fragment_5_3)
        activity.click(R.id.button_setting_logo_fragment_7)
        Ui.waitFor("saved") { Ui.toast() == "Update data berhasil" }
        // Once the success toast is up, the screen must have left its loading state.
        assertFalse(Ui.loading(activity))

        val logo = document(activity, "logo")!!
        assertEquals("right", logo.getString("logoPosition"))
        // logoURL is parsed as a Uri whose path must name a non-empty file, so the uploaded image
        // is readable as a local file in this setup.
        assertTrue(File(Uri.parse(logo.getString("logoURL")).path!!).length() > 0)
        // The cache is written separately from the document, so the row may appear after the
        // toast.
        Ui.waitFor("cached row") { Ui.row(activity, "settingLogo") != null }
        assertEquals(logo.getString("logoURL"), JSONObject(Ui.row(activity, "settingLogo")!!.value).getString("logoURL"))

        // Going back and clicking the button again rebuilds the screen, so what it shows comes
        // from the stored state.
        activity.onBackPressed()
        Ui.idle()
        activity.click(R.id.button_setting_fragment_3)
        val shown = activity.find<ImageView>(R.id.imageView_setting_logo_fragment_2)
        Ui.waitFor("stored logo") { showsBlue(shown) }
        assertEquals(R.id.radioButton_setting_logo_fragment_5_3, activity.find<RadioGroup>(R.id.radioGroup_setting_logo_fragment_5).checkedRadioButtonId)
    }

    /** Officer and supervisor screens differ only in their ids and keys. */
    private fun saveAndReopen(who: String, button: Int, ids: List<Int>, plus: Int, minus: Int, second: Int, save: Int,
                              failSave: (Fragment) -> Unit) {
        val activity = Ui.logIn()
        openSetting(activity, button)
        // A new account has no document yet: the fields stay empty and nothing is cached.
        assertEquals("", activity.find<EditText>(ids[0]).text.toString())
        assertNull(Ui.row(activity, "setting$who"))
        // The values are in the same order as ids: first name, first position, second name, second
        // position. The two key lists below use that order too.
        val values = listOf("Budi", "Kepala Regu", "Sari", "Staf")
        // zip stops at the shorter list, so ids must hold exactly four entries or the value
        // assertions fail.
        ids.zip(values).forEach { (id, value) -> activity.type(id, value) }
        // minus hides the second pair and plus shows it again, so the save carries two people.
        activity.click(minus)
        assertEquals(View.GONE, activity.find<View>(second).visibility)
        activity.click(plus)
        activity.click(save)
        Ui.waitFor("saved") { Ui.toast() == "Update data berhasil" }
        assertFalse(Ui.loading(activity))

        // For example, "Officer" becomes "officer". The document fields then read officerTotal and
        // officerName1, while the cached row uses the capitalised form, as in settingOfficerName1.
        val key = who.toLowerCase()
        val document = document(activity, key)!!
        // The count is stored as the string "2", not a number.
        assertEquals("2", document.getString("${key}Total"))
        assertEquals(values, listOf("${key}Name1", "${key}Position1", "${key}Name2", "${key}Position2").map { document.getString(it) })
        Ui.waitFor("cached row") { Ui.row(activity, "setting$who") != null }
        val row = JSONObject(Ui.row(activity, "setting$who")!!.value)
        assertEquals(values, listOf("Name1", "Position1", "Name2", "Position2").map { row.getString("setting$who$it") })
        assertEquals("2", row.getString("setting${who}Total"))

        activity.onBackPressed()
        Ui.idle()
        activity.click(button)
        // The fields fill asynchronously. Waiting on the last field (ids[3], "Staf") means all
        // four are in.
        Ui.waitFor("fields filled") { activity.find<EditText>(ids[3]).text.toString() == "Staf" }
        assertEquals(View.VISIBLE, activity.find<View>(second).visibility)
        Ui.settle()

        // With one person the second pair is saved as hidden and stays hidden on reopening.
        activity.click(minus)
        activity.click(save)
        // The first save already showed the same success toast, so this wait checks the stored
        // total instead of the toast.
        Ui.waitFor("saved total 1") { document(activity, key)!!.getString("${key}Total") == "1" }
        Ui.waitFor("cached total 1") { JSONObject(Ui.row(activity, "setting$who")!!.value).getString("setting${who}Total") == "1" }
        activity.onBackPressed()
        Ui.idle()
        activity.click(button)
        Ui.waitFor("second pair hidden") { activity.find<View>(second).visibility == View.GONE }
        assertEquals("Budi", activity.find<EditText>(ids[0]).text.toString())

        // A refused save puts back the stored single person, and the next save sends that count.
        Ui.settle()
        activity.click(plus)
        // Passes the top fragment to the callback, which reports a failed save through that
        // fragment's view model. The `!!` fails the test if there is no top fragment.
        failSave(Ui.top(activity)!!)
        Ui.idle()
        // After the idle step, the failure has reached the screen, and the plus click above has
        // been undone.
        assertEquals(View.GONE, activity.find<View>(second).visibility)
        activity.click(save)
        // The toast would still match the earlier save, so this wait checks only that loading has
        // ended.
        Ui.waitFor("saved again") { !Ui.loading(activity) }
        assertEquals("1", document(activity, key)!!.getString("${key}Total"))
    }

    /**
     * The arguments in order: ids as name 1, position 1, name 2, position 2; then the plus button,
     * the minus button, the container of the second pair, and the save button.
     */
    @Test
    fun officersAreSavedCachedAndShownAgain() = saveAndReopen("Officer", R.id.button_setting_fragment_4,
        listOf(R.id.editText_setting_officer_fragment_5, R.id.editText_setting_officer_fragment_7,
            R.id.editText_setting_officer_fragment_9_3, R.id.editText_setting_officer_fragment_9_5),
        R.id.imageButton_setting_officer_fragment_8, R.id.imageButton_setting_officer_fragment_9_6,
        R.id.constraintLayout_setting_officer_fragment_9, R.id.button_setting_officer_fragment_10) {
        // Builds the failure listener with an empty JSON object and the view model's setter live
        // data, then calls onFailure as a failed write would. The cast fails if that live data is
        // not a MutableLiveData.
        SetSettingOfficerFailureListener(JSONObject(), ViewModelProviders.of(it).get(SettingOfficerViewModel::class.java)
            .getSettingOfficerSetListener() as MutableLiveData<JSONObject>).onFailure(Exception("Gagal menyimpan"))
    }

    @Test
    fun supervisorsAreSavedCachedAndShownAgain() = saveAndReopen("Supervisor", R.id.button_setting_fragment_2,
        listOf(R.id.editText_setting_supervisor_fragment_5, R.id.editText_setting_supervisor_fragment_7,
            R.id.editText_setting_supervisor_fragment_9_3, R.id.editText_setting_supervisor_fragment_9_5),
        R.id.imageButton_setting_supervisor_fragment_8, R.id.imageButton_setting_supervisor_fragment_9_6,
        R.id.constraintLayout_setting_supervisor_fragment_9, R.id.button_setting_supervisor_fragment_10) {
        // Same as the officer case, applied to the supervisor view model.
        SetSettingSupervisorFailureListener(JSONObject(), ViewModelProviders.of(it).get(SettingSupervisorViewModel::class.java)
            .getSettingSupervisorSetListener() as MutableLiveData<JSONObject>).onFailure(Exception("Gagal menyimpan"))
    }

    @Test
    fun serverSettingsAreCachedUnderTheirSettingKeys() {
        val activity = Ui.logIn()
        val uid = Ui.prefs(activity).getString("uid", "")!!
        // Seeds a total of "1" with an empty second pair. set() is not awaited; the wait on the
        // name field below covers it.
        FirebaseFirestore.getInstance().collection("user").document(uid).collection("setting").document("officer")
            .set(mapOf("officerTotal" to "1", "officerName1" to "Ani", "officerPosition1" to "Ketua", "officerName2" to "", "officerPosition2" to ""))
        openSetting(activity, R.id.button_setting_fragment_4)
        Ui.waitFor("server officer") { activity.find<EditText>(R.id.editText_setting_officer_fragment_5).text.toString() == "Ani" }
        // A total of "1" keeps the second pair hidden.
        assertEquals(View.GONE, activity.find<View>(R.id.constraintLayout_setting_officer_fragment_9).visibility)
        // The server values are cached under keys with the "settingOfficer" prefix.
        val row = JSONObject(Ui.row(activity, "settingOfficer")!!.value)
        assertEquals("Ketua", row.getString("settingOfficerPosition1"))
        assertEquals("1", row.getString("settingOfficerTotal"))
    }

    @Test
    fun readArchiveCachesTheServerArchives() {
        val activity = Ui.logIn()
        val uid = Ui.prefs(activity).getString("uid", "")!!
        // The document id "lap1" is expected to come back as the cached entry's fileName.
        FirebaseFirestore.getInstance().collection("user").document(uid).collection("archive").document("lap1")
            .set(mapOf("title" to "Laporan Harian", "data" to "[]", "archiveUri" to "file:///lap1.pdf"))
        val listener = MutableLiveData<JSONObject>()
        // Calls the repository directly with the uid wrapped in JSON and a fresh listener,
        // bypassing the screens.
        activity.userRepository.readArchive(JSONObject().put("uid", uid), FirebaseFirestore.getInstance(), listener)
        Ui.waitFor("archive row") { Ui.row(activity, "archive") != null }
        assertTrue(listener.value!!.getBoolean("isSuccess"))
        // The archive cache holds a JSON array; its first element is the seeded document.
        val archive = JSONArray(Ui.row(activity, "archive")!!.value).getJSONObject(0)
        assertEquals("lap1", archive.getString("fileName"))
        assertEquals("Laporan Harian", archive.getString("title"))
    }
}
