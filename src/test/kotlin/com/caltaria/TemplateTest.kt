/*
 * Tests the template feature end to end: adding a template through its screens, editing, renaming,
 * deleting, showing and importing it, and scanning another account's QR code with Robolectric's
 * camera. Each test works the screens through the companion helpers: filling rows, saving under a
 * file name through two dialogs, and picking a long-press menu item. It then checks the Firestore
 * document at user/<uid>/template/<fileName>, the storage object at the same path, and the QR
 * code, which decodes to "<uid>#<fileName>". addTemplate always saves the same title and the two
 * rows of ROWS, so several tests share its expected fields.
 */
package com.caltaria

import android.Manifest
import android.arch.lifecycle.MutableLiveData
import android.hardware.Camera
import android.view.SurfaceView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.core.CameraPreview
import me.dm7.barcodescanner.core.CameraWrapper
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import com.caltaria.Ui.click
import com.caltaria.Ui.find
import com.caltaria.Ui.type
import com.caltaria.ui.main.HomeFragment
import com.caltaria.ui.main.QRCodeScanFragment
import com.caltaria.ui.main.TemplateEditFragment
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TemplateTest {

    companion object {
        /**
         * Each pair is a row label and whether that row takes many lines. They save as tag "Satu
         * baris" for false and "Banyak baris" for true.
         */
        val ROWS = listOf("Lokasi" to false, "Catatan" to true)

        /**
         * An empty string stands in when the preference is missing.
         */
        fun uid(activity: MainActivity) = Ui.prefs(activity).getString("uid", "")!!

        /**
         * Reads user/<uid>/template/<fileName>. The snapshot is never null here, even for a
         * missing document, whose exists() is false; the rename and delete tests rely on that.
         */
        fun document(uid: String, fileName: String): DocumentSnapshot {
            var snapshot: DocumentSnapshot? = null
            FirebaseFirestore.getInstance().collection("user").document(uid).collection("template").document(fileName)
                .get().addOnSuccessListener { snapshot = it }
            Ui.waitFor("template document") { snapshot != null }
            return snapshot!!
        }

        /**
         * Reads the one QR code in the bitmap. zxing 3.3's single reader keeps only its best guess of
         * three finder patterns, and data modules that look like one mislead it on a few percent of
         * codes (more once Picasso rescales them); the multi reader tries each plausible triple.
         */
        fun decode(bitmap: Bitmap): String {
            // Copies the pixels row by row with a stride of the bitmap width, the layout
            // RGBLuminanceSource expects.
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            // decodeMultiple throws if it finds no code, and single() throws unless exactly one
            // code was found.
            return QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(source))).single().text
        }

        fun listed(activity: MainActivity): List<String> {
            val grid = activity.find<RecyclerView>(R.id.recyclerView_template_fragment_1_4)
            // Only children currently laid out are read, so a template scrolled out of view would
            // not be listed.
            return (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.textView_template_item_2).text.toString() }
        }

        /** Fills the rows of the add or edit screen. */
        fun fillRows(list: RecyclerView, rows: List<Pair<String, Boolean>>) {
            // findViewHolderForAdapterPosition needs every row laid out. The wait therefore
            // demands one child view per row; eight rows in the long-list test still pass it.
            Ui.waitFor("rows laid out") { list.childCount == rows.size }
            rows.forEachIndexed { i, (label, many) ->
                val row = list.findViewHolderForAdapterPosition(i)!!.itemView
                row.findViewById<EditText>(R.id.editText_label_item_2).setText(label)
                // Many-line rows check radio button _5_2. The edit test expects "Catatan" to come
                // back with that button checked.
                row.findViewById<RadioGroup>(R.id.radioGroup_label_item_5)
                    .check(if (many) R.id.radioButton_label_item_5_2 else R.id.radioButton_label_item_5_1)
            }
        }

        /** Saves the screen under a file name and closes the last dialog; returns the name it showed. */
        fun saveAs(activity: MainActivity, button: Int, fileName: String): String {
            activity.click(button)
            val save = Ui.dialog()
            save.findViewById<EditText>(R.id.editText_dialog_save_template_2).setText(fileName)
            save.findViewById<TextView>(R.id.button_dialog_save_template_3).performClick()
            // The save dialog is followed by a closing dialog once the save finishes. That
            // dialog's text view exists only then, so its presence marks completion.
            Ui.waitFor("closing dialog") { Ui.dialog().findViewById<TextView>(R.id.textView_dialog_close_template_2) != null }
            // Returning the shown name lets the tests check the name the app actually used, such
            // as "harian2" after a rename.
            val shown = Ui.dialog().findViewById<TextView>(R.id.textView_dialog_close_template_2).text.toString()
            Ui.dialog().findViewById<TextView>(R.id.button_dialog_close_template_3).performClick()
            Ui.waitFor("home screen") { Ui.top(activity) is HomeFragment }
            return shown
        }

        /** Adds "Laporan Harian" through the add screen, with the given switches of the settings dialog turned off. */
        fun addTemplate(activity: MainActivity, fileName: String, switchesOff: List<Int> = listOf(R.id.switch_dialog_setting_9)): String {
            activity.click(R.id.imageButton_template_fragment_1_2)
            activity.type(R.id.editText_template_add_fragment_4_2, "Laporan Harian")
            // One add-row click per entry of ROWS gives two empty rows to fill.
            ROWS.forEach { activity.click(R.id.button_template_add_fragment_2) }
            fillRows(activity.find(R.id.recyclerView_template_add_fragment_5), ROWS)
            activity.click(R.id.imageButton_add_fragment_1_1_2)
            val settings = Ui.dialog()
            // Each click toggles one switch. With the default list, only switch _9 flips, and the
            // saved document then has hasSupervisorSignature "0" while the other three flags are
            // "1".
            switchesOff.forEach { settings.findViewById<Switch>(it).performClick() }
            settings.dismiss()
            val shown = saveAs(activity, R.id.button_template_add_fragment_3, fileName)
            // Saving returns to the home screen before the list refreshes, so the wait covers the
            // reload.
            Ui.waitFor("listed $fileName") { fileName in listed(activity) }
            return shown
        }

        /** Taps the first listed template, which opens its form. */
        fun openFirst(activity: MainActivity) {
            // getChildAt(0) is the first laid-out child, which the tests use when only one
            // template or the top one matters.
            activity.find<RecyclerView>(R.id.recyclerView_template_fragment_1_4).getChildAt(0)
                .findViewById<android.view.View>(R.id.imageButton_template_item_1).performClick()
            Ui.idle()
        }

        /** Long-presses the listed template and picks the menu item at the index. */
        fun menu(activity: MainActivity, fileName: String, index: Int) {
            val grid = activity.find<RecyclerView>(R.id.recyclerView_template_fragment_1_4)
            val item = (0 until grid.childCount).map { grid.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.textView_template_item_2).text == fileName }
            item.findViewById<ImageView>(R.id.imageButton_template_item_1).performLongClick()
            Ui.idle()
            // The long press opens a popup window; the menu's list is searched for inside the
            // latest one.
            val list = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.let { findList(it) }
            // Judging by the tests, index 0 opens the edit screen, 1 asks to confirm a delete, and
            // 2 shows the QR code.
            list.performItemClick(list.getChildAt(index), index, list.adapter.getItemId(index))
            Ui.idle()
        }

        /**
         * Depth-first search that returns the first ListView found under the view.
         */
        private fun findList(view: android.view.View): ListView = view as? ListView
            ?: (0 until (view as ViewGroup).childCount).map { findList(view.getChildAt(it)) }.first()
    }

    @Test
    fun addSavesQrCodeDocumentAndListsTheTemplate() {
        val activity = Ui.logIn()
        activity.click(R.id.imageButton_template_fragment_1_2)
        activity.click(R.id.button_template_add_fragment_3)
        // Saving with no title only shows the toast. The back press then leaves the add screen
        // before the real add.
        assertEquals("Mohon mengisi judul", Ui.toast())
        activity.onBackPressed()
        Ui.idle()

        assertEquals("harian", addTemplate(activity, "harian"))
        assertFalse(Ui.loading(activity))
        val document = document(uid(activity), "harian")
        assertEquals("Laporan Harian", document.getString("title"))
        // data is a JSON string of label and tag objects, in the order the rows were added.
        assertEquals(JSONArray().put(JSONObject().put("label", "Lokasi").put("tag", "Satu baris"))
            .put(JSONObject().put("label", "Catatan").put("tag", "Banyak baris")).toString(), document.getString("data"))
        // The flags are strings, not booleans. Only the supervisor signature is "0", because
        // addTemplate turned switch _9 off.
        assertEquals(listOf("1", "1", "0", "1"), listOf("isAutomaticDate", "hasOfficerSignature", "hasSupervisorSignature", "hasLogo").map { document.getString(it) })
        // QRCode holds a Uri whose path is read back as an image file.
        val qr = android.graphics.BitmapFactory.decodeFile(android.net.Uri.parse(document.getString("QRCode")).path)
        assertEquals("${uid(activity)}#harian", decode(qr))

        val listener = MutableLiveData<JSONObject>()
        // readTemplate takes the Firestore instance first and the uid JSON second, and puts the
        // list under responseData.
        activity.userRepository.readTemplate(FirebaseFirestore.getInstance(), JSONObject().put("uid", uid(activity)), listener)
        Ui.waitFor("template list") { listener.value != null }
        assertEquals("harian", listener.value!!.getJSONArray("responseData").getJSONObject(0).getString("fileName"))
    }

    @Test
    fun everyRowIsSavedWhenTheRowsOutgrowTheScreen() {
        val activity = Ui.logIn()
        // Eight rows; even-numbered ones are many-line, so "Baris 2" expects "Banyak baris".
        val rows = (1..8).map { "Baris $it" to (it % 2 == 0) }
        // Fetches the document again on every call, so each check sees the latest save.
        fun saved() = JSONArray(document(uid(activity), "panjang").getString("data"))
        activity.click(R.id.imageButton_template_fragment_1_2)
        activity.type(R.id.editText_template_add_fragment_4_2, "Laporan Panjang")
        rows.forEach { activity.click(R.id.button_template_add_fragment_2) }
        fillRows(activity.find(R.id.recyclerView_template_add_fragment_5), rows)
        saveAs(activity, R.id.button_template_add_fragment_3, "panjang")
        assertEquals(rows.map { (label, many) -> label to if (many) "Banyak baris" else "Satu baris" },
            (0 until 8).map { saved().getJSONObject(it).let { row -> row.getString("label") to row.getString("tag") } })

        Ui.waitFor("listed") { "panjang" in listed(activity) }
        menu(activity, "panjang", 0)
        val list = activity.find<RecyclerView>(R.id.recyclerView_template_edit_fragment_5)
        Ui.waitFor("rows") { list.childCount == 8 }
        // Changes only the last row, at position 7, to check that a row far down the list is saved
        // too.
        list.findViewHolderForAdapterPosition(7)!!.itemView.findViewById<EditText>(R.id.editText_label_item_2).setText("Terakhir")
        saveAs(activity, R.id.button_template_edit_fragment_3, "panjang")
        // Editing keeps all eight rows, not only those that fit the screen.
        assertEquals(8, saved().length())
        assertEquals("Terakhir", saved().getJSONObject(7).getString("label"))
    }

    @Test
    fun addRefusesAnEmptyFileNameAndRemovesRowsByTheirTrashButton() {
        val activity = Ui.logIn()
        activity.click(R.id.imageButton_template_fragment_1_2)
        activity.type(R.id.editText_template_add_fragment_4_2, "Laporan Harian")
        ROWS.forEach { activity.click(R.id.button_template_add_fragment_2) }
        val list = activity.find<RecyclerView>(R.id.recyclerView_template_add_fragment_5)
        fillRows(list, ROWS)
        // The trash button of row 0 removes "Lokasi", leaving "Catatan" at position 0.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.imageButton_label_item_3).performClick()
        // The wait checks both the adapter count and the laid-out children, so the removal has
        // reached the view.
        Ui.waitFor("row removed") { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        assertEquals("Catatan", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.editText_label_item_2).text.toString())
        activity.click(R.id.button_template_add_fragment_3)
        val save = Ui.dialog()
        // The save dialog starts with the title as the suggested file name.
        assertEquals("Laporan Harian", save.findViewById<EditText>(R.id.editText_dialog_save_template_2).text.toString())
        save.findViewById<EditText>(R.id.editText_dialog_save_template_2).setText("")
        save.findViewById<TextView>(R.id.button_dialog_save_template_3).performClick()
        assertEquals("Mohon untuk mengisi nama file", Ui.toast())
        // A refused empty name leaves the dialog open.
        assertTrue(save.isShowing)
    }

    @Test
    fun editOpensFilledAndRewritesUnderTheSameName() {
        val activity = Ui.logIn()
        addTemplate(activity, "harian")
        menu(activity, "harian", 0)
        assertTrue(Ui.top(activity) is TemplateEditFragment)
        assertEquals("Laporan Harian", activity.find<EditText>(R.id.editText_template_edit_fragment_4_2).text.toString())
        val list = activity.find<RecyclerView>(R.id.recyclerView_template_edit_fragment_5)
        Ui.waitFor("rows") { list.childCount == 2 }
        val second = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Catatan", second.findViewById<EditText>(R.id.editText_label_item_2).text.toString())
        assertEquals(R.id.radioButton_label_item_5_2, second.findViewById<RadioGroup>(R.id.radioGroup_label_item_5).checkedRadioButtonId)
        activity.click(R.id.imageButton_edit_fragment_1_1_2)
        // Switch _9 is off because addTemplate turned it off. Switch _10 is on, and turning it off
        // makes hasLogo "0" below.
        assertFalse(Ui.dialog().findViewById<Switch>(R.id.switch_dialog_setting_9).isChecked)
        assertTrue(Ui.dialog().findViewById<Switch>(R.id.switch_dialog_setting_10).isChecked)
        Ui.dialog().findViewById<Switch>(R.id.switch_dialog_setting_10).performClick()
        Ui.dialog().dismiss()
        activity.type(R.id.editText_template_edit_fragment_4_2, "Laporan Mingguan")

        // Saving under the same name rewrites the existing document in place.
        assertEquals("harian", saveAs(activity, R.id.button_template_edit_fragment_3, "harian"))
        val document = document(uid(activity), "harian")
        assertEquals("Laporan Mingguan", document.getString("title"))
        assertEquals(listOf("1", "1", "0", "0"), listOf("isAutomaticDate", "hasOfficerSignature", "hasSupervisorSignature", "hasLogo").map { document.getString(it) })
        // Row 1 ("Catatan") keeps its many-line tag through the edit.
        assertEquals("Banyak baris", JSONArray(document.getString("data")).getJSONObject(1).getString("tag"))
    }

    @Test
    fun renameMovesTheQrCodeAndTheDocument() {
        val activity = Ui.logIn()
        val uid = uid(activity)
        addTemplate(activity, "harian")
        menu(activity, "harian", 0)
        Ui.waitFor("rows") { activity.find<RecyclerView>(R.id.recyclerView_template_edit_fragment_5).childCount == 2 }
        // Saving the edit under a new name is how a rename is made.
        assertEquals("harian2", saveAs(activity, R.id.button_template_edit_fragment_3, "harian2"))
        Ui.waitFor("renamed in list") { listed(activity) == listOf("harian2") }
        assertFalse(document(uid, "harian").exists())
        val document = document(uid, "harian2")
        assertEquals(2, JSONArray(document.getString("data")).length())
        assertEquals("$uid#harian2", decode(android.graphics.BitmapFactory.decodeFile(android.net.Uri.parse(document.getString("QRCode")).path)))
        var oldQr: Exception? = null
        // The old storage path must no longer resolve; downloadUrl failing is what sets oldQr.
        FirebaseStorage.getInstance().reference.child("user/$uid/template/harian").downloadUrl.addOnFailureListener { oldQr = it }
        Ui.waitFor("old QR code gone") { oldQr != null }
    }

    @Test
    fun deleteRemovesQrCodeAndDocumentAfterConfirming() {
        val activity = Ui.logIn()
        val uid = uid(activity)
        addTemplate(activity, "harian")
        // With a second template in place, the list after the delete must contain exactly that
        // one.
        addTemplate(activity, "bulanan")
        menu(activity, "harian", 1)
        // Confirms the delete in the dialog opened by menu item 1.
        Ui.dialog().findViewById<TextView>(R.id.button_dialog_delete_template_3).performClick()
        Ui.waitFor("deleted") { Ui.toast() == "template telah dihapus" }
        Ui.waitFor("list refreshed") { listed(activity) == listOf("bulanan") }
        assertFalse(document(uid, "harian").exists())
        assertFalse(Ui.loading(activity))

        // Back from another screen, the earlier result is not shown again.
        val shown = ShadowToast.shownToastCount()
        openFirst(activity)
        activity.onBackPressed()
        Ui.settle()
        assertEquals(shown, ShadowToast.shownToastCount())

        // A QR file already gone: the service's message, and the document stays.
        FirebaseStorage.getInstance().reference.child("user/$uid/template/bulanan").delete()
        Ui.idle()
        menu(activity, "bulanan", 1)
        Ui.dialog().findViewById<TextView>(R.id.button_dialog_delete_template_3).performClick()
        // The toast carries the storage error's message text.
        Ui.waitFor("refused") { Ui.toast() == "Object does not exist at location." }
        assertTrue(document(uid, "bulanan").exists())
    }

    @Test
    fun showQrCodeDialogShowsTheCodeOfTheTemplate() {
        val activity = Ui.logIn()
        addTemplate(activity, "harian")
        menu(activity, "harian", 2)
        val image = Ui.dialog().findViewById<ImageView>(R.id.imageView_dialog_qr_code_generator_2)
        // The QR image loads asynchronously, so the wait lasts until the view holds a bitmap.
        Ui.waitFor("QR image") { image.drawable is BitmapDrawable }
        assertEquals("${uid(activity)}#harian", decode((image.drawable as BitmapDrawable).bitmap))
    }

    @Test
    fun importCopiesTheSendersTemplateAndRefusesMissingOrOversizedOnes() {
        val sender = Ui.logIn()
        val senderUid = uid(sender)
        addTemplate(sender, "harian")
        // Logs in as a second account. The sender's template stays under the sender's uid.
        val activity = Ui.logIn(signedIn = sender)
        val listener = MutableLiveData<JSONObject>()
        fun import(fileName: String): JSONObject {
            // Clearing the listener first lets the wait tell this call's result from the previous
            // one.
            listener.value = null
            activity.userRepository.importTemplate(FirebaseFirestore.getInstance(), FirebaseStorage.getInstance(),
                JSONObject().put("myUID", uid(activity)).put("senderUID", senderUid).put("fileName", fileName), listener)
            Ui.waitFor("import result") { listener.value != null }
            return listener.value!!
        }
        assertTrue(import("harian").getBoolean("isSuccess"))
        val copy = document(uid(activity), "harian")
        assertEquals("Laporan Harian", copy.getString("title"))
        // The copy keeps the sender's flags, including the "0" set by addTemplate.
        assertEquals("0", copy.getString("hasSupervisorSignature"))
        // The copied QR code is stored under the receiving account's uid.
        assertTrue(copy.getString("QRCode")!!.contains(uid(activity)))

        // A missing file name reports the storage error's message in responseData.
        assertEquals("Object does not exist at location.", import("tidakada").getString("responseData"))
        FirebaseFirestore.getInstance().collection("user").document(senderUid).collection("template").document("besar")
            .set(mapOf("title" to "Besar", "data" to "[]", "isAutomaticDate" to "1", "hasOfficerSignature" to "1", "hasSupervisorSignature" to "1", "hasLogo" to "1"))
        // The object is 1024 × 1024 + 1 = 1,048,577 bytes, one byte over 1 MiB. The upload is not
        // awaited; the import wait follows it.
        FirebaseStorage.getInstance().reference.child("user/$senderUid/template/besar").putBytes(ByteArray(1024 * 1024 + 1))
        val oversized = import("besar")
        assertFalse(oversized.getBoolean("isSuccess"))
        // A refused import leaves no copy in the receiving account.
        assertFalse(document(uid(activity), "besar").exists())
    }

    @Test
    fun scanningAnotherAccountsQrCodeImportsItsTemplate() {
        val sender = Ui.logIn()
        val senderUid = uid(sender)
        addTemplate(sender, "harian")
        val activity = Ui.logIn(signedIn = sender)
        // Granting the permission up front means the scanner does not prompt for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Registers a back-facing camera at index 0 so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 0 })
        activity.click(R.id.imageButton_template_fragment_1_6)

        // Robolectric's camera stands in for the device: the preview surface appears and a frame arrives.
        val scanner = activity.find<ZXingScannerView>(R.id.ZXINGScanner_1)
        // The camera wrapper and preview are private fields of the scanner library's view, so they
        // are read through reflection.
        val wrapper = BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }
        val preview = BarcodeScannerView::class.java.getDeclaredField("mPreview").apply { isAccessible = true }
        // Waits until the camera is open and the preview surface has a non-zero width, so frames
        // can be sized against it.
        Ui.waitFor("camera preview") { wrapper.get(scanner) != null && (preview.get(scanner) as? SurfaceView)?.width ?: 0 > 0 }
        val surface = shadowOf(preview.get(scanner) as SurfaceView).fakeSurfaceHolder
        // Robolectric's fake holder does not call its callbacks itself, so each one is told the
        // surface exists.
        surface.callbacks.forEach { it.surfaceCreated(surface) }
        // surfaceChanged would start the preview once a real Surface exists; Robolectric's holder has none
        (preview.get(scanner) as CameraPreview).showCameraPreview()
        // The Camera whose preview callback receives the frames built by frame().
        val camera = (wrapper.get(scanner) as CameraWrapper).mCamera
        // A code that is no template's only says so, and the scanner reads the next one.
        shadowOf(camera).invokePreviewCallback(frame("harian", camera, scanner))
        Ui.waitFor("refused") { Ui.toast() == "QR Code tidak dikenali" }
        assertTrue(Ui.top(activity) is QRCodeScanFragment)
        // A code in the "<uid>#<fileName>" form names the sender's template, which triggers the
        // import.
        shadowOf(camera).invokePreviewCallback(frame("$senderUid#harian", camera, scanner))

        Ui.waitFor("imported") { Ui.top(activity) is HomeFragment }
        // Only the end of the toast is checked, since its start varies.
        assertTrue(Ui.toast()!!.endsWith("telah berhasil diimport"))
        Ui.waitFor("listed") { "harian" in listed(activity) }
        assertEquals("Laporan Harian", document(uid(activity), "harian").getString("title"))
    }

    @Test
    fun deniedCameraIsNotAskedForAgainByTheScanner() {
        val activity = Ui.logIn()
        activity.click(R.id.imageButton_template_fragment_1_6)
        // Denies the camera request, which should only produce the toast.
        Ui.deny(activity, Manifest.permission.CAMERA)
        assertEquals("Mohon izinkan akses kamera", Ui.toast())
        // the permission screen closing resumes the activity
        Ui.controller.pause().resume()
        Ui.idle()
        // No new request for a result was started after resuming, so the permission is not asked
        // for again.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // The scanner screen stays on top after the denial.
        assertTrue(Ui.top(activity) is QRCodeScanFragment)
    }

    /** An NV21 camera frame of the current preview size, showing the QR code of the text in the scanner's viewfinder. */
    private fun frame(text: String, camera: Camera, scanner: ZXingScannerView): ByteArray {
        val width = camera.parameters.previewSize.width
        val height = camera.parameters.previewSize.height
        // The framing rectangle is in preview coordinates, so the code lands where the scanner
        // crops the frame.
        val box = scanner.getFramingRectInPreview(width, height)
        // The code is square. For a 200×100 box, side is 100.
        val side = minOf(box.width(), box.height())
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // NV21 layout: a width × height luma plane set to 255 (white), then half that many
        // interleaved chroma bytes at 128, which carry no colour. For 640×480 that is 307,200 +
        // 153,600 = 460,800 bytes.
        val data = ByteArray(width * height * 3 / 2) { if (it < width * height) 255.toByte() else 128.toByte() }
        for (y in 0 until side) for (x in 0 until side)
            // Dark modules set luma to 0, shifted so the code is centred on the box. For a box
            // centred at (320, 240) with side 100, the code's top-left lands at (270, 190).
            if (code[x, y]) data[(y + box.centerY() - side / 2) * width + x + box.centerX() - side / 2] = 0
        return data
    }
}
