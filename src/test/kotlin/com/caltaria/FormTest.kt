/*
 * Robolectric tests of the report form, from opening a template to the saved PDF. Helpers start
 * from a signed-in activity and can store logo, officer and supervisor settings in Firebase
 * Storage and Firestore. They add and open a template, fill its two fields, draw and save a
 * signature, and feed the form a gallery photo and a camera photo through faked activity results.
 * Saved PDFs are read back from external storage with iText to check their text and the formats of
 * their images in drawing order. Further tests cover sharing through FileProvider, the archive row
 * and list, denied permissions, a failed export, row recycling in FormAdapter and FormViewModel's
 * bitmap helpers.
 */
package com.caltaria

import android.Manifest
import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.os.StrictMode
import android.provider.MediaStore
import android.support.design.widget.TabLayout
import android.support.media.ExifInterface
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.caltaria.Ui.click
import com.caltaria.Ui.find
import com.caltaria.controller.recyclerview.FormAdapter
import com.caltaria.ui.main.ArchiveDetailFragment
import com.caltaria.ui.main.FormFragment
import com.caltaria.ui.main.FormViewModel
import com.caltaria.ui.main.SignatureFragment
import com.github.barteksc.pdfviewer.PDFView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.ImageRenderInfo
import com.itextpdf.text.pdf.parser.PdfReaderContentParser
import com.itextpdf.text.pdf.parser.PdfTextExtractor
import com.itextpdf.text.pdf.parser.RenderListener
import com.itextpdf.text.pdf.parser.TextRenderInfo
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FormTest {

    /** FileProvider keeps the folders it first found for the JVM's life; each test has its own. */
    @Before
    fun forgetFileProviderFolders() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Builds a solid-colour JPEG, 64x48 unless other sizes are given, at quality 90. It serves
     * both as upload bytes and as photo files.
     */
    private fun jpeg(color: Int, width: Int = 64, height: Int = 48): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** Logo, two officers and one supervisor, stored as the settings screens store them. */
    private fun storeSettings(activity: MainActivity) {
        val uid = TemplateTest.uid(activity)
        // The logo is uploaded first because its download URL, which goes into the logo document,
        // only exists once the upload is done.
        val logo = FirebaseStorage.getInstance().reference.child("user/$uid/setting/logo")
        logo.putBytes(jpeg(Color.RED))
        var url: Uri? = null
        logo.downloadUrl.addOnSuccessListener { url = it }
        Ui.waitFor("logo url") { url != null }
        val setting = FirebaseFirestore.getInstance().collection("user").document(uid).collection("setting")
        setting.document("logo").set(mapOf("logoURL" to url.toString(), "logoPosition" to "right"))
        // Counts are strings here; officerTotal "2" matches the two filled officer slots.
        setting.document("officer").set(mapOf("officerTotal" to "2", "officerName1" to "Budi", "officerPosition1" to "Kepala Regu",
            "officerName2" to "Sari", "officerPosition2" to "Staf"))
        // supervisorTotal is "1", while a second slot is present with empty strings; the PDF
        // checks look for Dewi and Manajer.
        setting.document("supervisor").set(mapOf("supervisorTotal" to "1", "supervisorName1" to "Dewi", "supervisorPosition1" to "Manajer",
            "supervisorName2" to "", "supervisorPosition2" to ""))
    }

    /** Logs in, adds "Laporan Harian" with the switches off, and taps it in the list. */
    private fun openForm(settings: Boolean, switchesOff: List<Int>): MainActivity {
        val activity = Ui.logIn()
        // Both permissions are granted up front, so permission checks pass without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // Settings are stored before the template is opened, so the form can load them when it
        // starts.
        if (settings) storeSettings(activity)
        TemplateTest.addTemplate(activity, "harian", switchesOff)
        TemplateTest.openFirst(activity)
        assertTrue(Ui.top(activity) is FormFragment)
        // Waits for three setting entries, none of them null, and a decoded logoBitmap in
        // settingLogo, so the PDF written later can include them.
        if (settings) Ui.waitFor("settings loaded") { formViewModel(activity).getSettingData().size == 3 && formViewModel(activity).getSettingData().values.all { it != null } && formViewModel(activity).getSettingData()["settingLogo"]!!.has("logoBitmap") }
        return activity
    }

    /**
     * The owner is the fragment on top, here the FormFragment, so this is that fragment's view
     * model and not the activity's.
     */
    private fun formViewModel(activity: MainActivity) = ViewModelProviders.of(Ui.top(activity)!!).get(FormViewModel::class.java)

    private fun rows(activity: MainActivity) = activity.find<RecyclerView>(R.id.recyclerView_form_fragment_2_1_3)

    private fun fillFields(activity: MainActivity) {
        // Two rows are expected, one per template field; both values come back in the PDF checks.
        Ui.waitFor("fields") { rows(activity).childCount == 2 }
        rows(activity).getChildAt(0).findViewById<EditText>(R.id.editText_item_form_1_2).setText("Gudang 3")
        rows(activity).getChildAt(1).findViewById<EditText>(R.id.editText_item_form_1_2).setText("Atap bocor")
    }

    private fun sign(activity: MainActivity, name: String) {
        activity.click(R.id.imageButton_form_fragment_3)
        assertTrue(Ui.top(activity) is SignatureFragment)
        val pad = activity.find<SignaturePad>(R.id.signaturePad_signature_fragment_1)
        // Touch events only draw on a pad that has been laid out with a non-zero width.
        Ui.waitFor("pad laid out") { pad.width > 0 }
        fun draw() {
            // Down at (20, 20), then ten moves 20 ms apart stepping 15 and 10 pixels, then up at
            // t+240. The last move lands on (20+10*15, 20+10*10) = (170, 120), where the stroke
            // ends.
            val t = SystemClock.uptimeMillis()
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
            for (i in 1..10) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20f + i * 15, 20f + i * 10, 0))
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 170f, 120f, 0))
        }
        draw()
        assertFalse(pad.isEmpty)
        // The clear button must empty the pad, so a second stroke is drawn before saving.
        activity.click(R.id.imageButton_signature_fragment_2)
        assertTrue(pad.isEmpty)
        draw()
        activity.click(R.id.imageButton_signature_fragment_3)
        // Saving with an empty name must be refused with a toast before the name is filled in.
        Ui.dialog().findViewById<TextView>(R.id.button_dialog_save_signature_3).performClick()
        assertEquals("Mohon untuk mengisi nama file", Ui.toast())
        Ui.dialog().findViewById<EditText>(R.id.editText_dialog_save_signature_2).setText(name)
        Ui.dialog().findViewById<TextView>(R.id.button_dialog_save_signature_3).performClick()
        Ui.waitFor("back on the form") { Ui.top(activity) is FormFragment }
    }

    private fun galleryPhoto(activity: MainActivity) {
        activity.click(R.id.imageButton_form_fragment_4)
        // The file is written after the click but before the result arrives: a 400x300 green JPEG.
        val file = File(activity.cacheDir, "galeri.jpg").apply { writeBytes(jpeg(Color.GREEN, 400, 300)) }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Ui.idle()
    }

    /** Robolectric stands in for the camera app: it resolves the intent and writes to EXTRA_OUTPUT. */
    private fun cameraPhoto(activity: MainActivity) {
        // This entry makes ACTION_IMAGE_CAPTURE resolvable through the package manager.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        activity.click(R.id.imageButton_form_fragment_5)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The form supplies its own output Uri. The test writes a 300x400 yellow JPEG there
        // through the content resolver and returns RESULT_OK with no data intent, so the photo can
        // only be read from that Uri.
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(output)!!.use { it.write(jpeg(Color.YELLOW, 300, 400)) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        Ui.idle()
    }

    private fun saveAs(activity: MainActivity, fileName: String, button: Int) {
        // Opens the save dialog, types the file name and presses the given button. In these tests
        // ..._5 leads to the preview dialog and ..._4 to sharing.
        activity.click(R.id.button_form_fragment_6)
        Ui.dialog().findViewById<EditText>(R.id.editText_dialog_close_archives_2).setText(fileName)
        Ui.dialog().findViewById<TextView>(button).performClick()
    }

    /**
     * Saved PDFs are expected at reportmaker/<name>.pdf under external storage.
     */
    private fun pdf(name: String) = File(Environment.getExternalStorageDirectory(), "reportmaker/$name.pdf")

    /** The PDF's text, and its images' formats in the order drawn. */
    private fun read(file: File): Pair<String, List<String>> {
        val reader = PdfReader(file.path)
        val images = mutableListOf<String>()
        val parser = PdfReaderContentParser(reader)
        // For each page, the content parser records each image's file type in images, then the
        // page text is extracted; the pages are joined with newlines.
        val text = (1..reader.numberOfPages).joinToString("\n") { page ->
            parser.processContent(page, object : RenderListener {
                override fun renderImage(info: ImageRenderInfo) { images.add(info.image.fileType) }
                override fun beginTextBlock() {}
                override fun endTextBlock() {}
                override fun renderText(info: TextRenderInfo) {}
            })
            PdfTextExtractor.getTextFromPage(reader, page)
        }
        return text to images
    }

    @Test
    fun filledFormIsSavedAsPdfArchivedAndPreviewed() {
        val activity = openForm(settings = true, switchesOff = emptyList())
        assertEquals("Laporan Harian", activity.find<TextView>(R.id.textView_form_fragment_1_1).text.toString())
        val date = activity.find<EditText>(R.id.editText_form_fragment_2_1_2)
        // With settings loaded, the date field shows FormViewModel.getTime() and cannot be edited.
        assertEquals(formViewModel(activity).getTime(), date.text.toString())
        assertFalse(date.isEnabled)
        fillFields(activity)
        val oneLine = rows(activity).getChildAt(0).findViewById<EditText>(R.id.editText_item_form_1_2)
        val manyLines = rows(activity).getChildAt(1).findViewById<EditText>(R.id.editText_item_form_1_2)
        // The second row's field gets a layout height above the first row's measured height, so
        // the two rows are sized differently.
        assertTrue(manyLines.layoutParams.height > oneLine.height)

        // the signature comes first, yet the PDF puts photos before signatures
        sign(activity, "Budi Santoso")
        galleryPhoto(activity)
        cameraPhoto(activity)
        // Five rows: the two fields, the signature and the two photos.
        Ui.waitFor("rows") { rows(activity).adapter!!.itemCount == 5 && rows(activity).childCount == 5 }
        // The signature sits in row 2, directly after the fields.
        assertEquals("Budi Santoso", rows(activity).getChildAt(2).findViewById<TextView>(R.id.textView_item_form_2_2).text.toString())

        activity.click(R.id.button_form_fragment_6)
        // Saving with the name field empty shows a toast; the dialog is then dismissed, and saveAs
        // opens it again.
        Ui.dialog().findViewById<TextView>(R.id.button_dialog_close_archives_5).performClick()
        assertEquals("Mohon mengisi nama file", Ui.toast())
        Ui.dialog().dismiss()
        saveAs(activity, "lap1", R.id.button_dialog_close_archives_5)
        Ui.waitFor("preview dialog") { Ui.dialog().findViewById<TextView>(R.id.button_dialog_preview_4) != null }
        assertFalse(Ui.loading(activity))

        val (text, images) = read(pdf("lap1"))
        // Besides both fields, the PDF must hold the signature name and the officer and supervisor
        // blocks from the stored settings.
        for (expected in listOf("Laporan Harian", date.text.toString(), "Lokasi", "Gudang 3", "Catatan", "Atap bocor", "Budi Santoso",
                "Yang membuat laporan", "Budi", "Kepala Regu", "Sari", "Staf", "Mengetahui,", "Dewi", "Manajer"))
            assertTrue("$expected in PDF", text.contains(expected))
        // Three JPEG images come first: the logo and the two photos. The signature comes last as
        // one PNG, written through MainActivityViewModel.getUri.
        assertEquals(listOf("jpg", "jpg", "jpg", "png"), images)

        val email = Ui.prefs(activity).getString("email", "")!!
        var archived: List<com.caltaria.controller.jetpack.Archive>? = null
        // observeForever needs no lifecycle owner; the archive list for the stored e-mail must
        // reach one entry named after the file.
        activity.userRepository.getArchive(email).observeForever { archived = it }
        Ui.waitFor("archive row") { archived?.size == 1 }
        assertEquals("lap1", archived!![0].name)

        Ui.dialog().findViewById<TextView>(R.id.button_dialog_preview_4).performClick()
        Ui.idle()
        assertTrue(Ui.top(activity) is ArchiveDetailFragment)
        assertEquals(Uri.fromFile(pdf("lap1")), activity.find<PDFView>(R.id.PDFView_archive_detail_fragment_1).uri)
    }

    /** The file's Uri that the app's FileProvider hands to other apps. */
    private fun shared(activity: MainActivity, name: String) = FileProvider.getUriForFile(activity, "com.reportmaker.www", pdf(name))

    @Test
    fun pdfButtonSharesTheFile() {
        val activity = openForm(settings = true, switchesOff = emptyList())
        // as on Android 7 and later, a file:// Uri must not leave the app
        StrictMode.enableDeathOnFileUriExposure()
        fillFields(activity)
        saveAs(activity, "lap2", R.id.button_dialog_close_archives_4)
        Ui.waitFor("share chooser") { shadowOf(activity).peekNextStartedActivity() != null }
        StrictMode.disableDeathOnFileUriExposure()
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
        // The stream must be the FileProvider content Uri for the same PDF, with read permission
        // granted to the receiving app.
        assertEquals(shared(activity, "lap2"), share.getParcelableExtra(Intent.EXTRA_STREAM))
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun failedExportStopsLoadingAndSaysSo() {
        val activity = openForm(settings = false, switchesOff = emptyList())
        fillFields(activity)
        // a slash in the name points into a folder that doesn't exist
        saveAs(activity, "lap/6", R.id.button_dialog_close_archives_5)
        // The failure toast starts with this prefix, and the spinner must be hidden once it shows.
        Ui.waitFor("failure shown") { Ui.toast()?.startsWith("PDF gagal dibuat") == true }
        assertFalse(Ui.loading(activity))
    }

    @Test
    fun deniedPermissionsAreNotAskedForAgainByTheForm() {
        val activity = Ui.logIn()
        TemplateTest.addTemplate(activity, "harian")
        TemplateTest.openFirst(activity)
        Ui.deny(activity, Manifest.permission.CAMERA)
        // After the camera permission is refused, the form's toast names the camera.
        assertEquals("Mohon izinkan akses kamera", Ui.toast())
        // the permission screen closing resumes the activity
        Ui.controller.pause().resume()
        Ui.idle()
        // A pause and resume must not start any activity.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // the camera button asks for the camera again, and the save button for storage
        activity.click(R.id.imageButton_form_fragment_5)
        Ui.deny(activity, Manifest.permission.CAMERA)
        activity.click(R.id.button_form_fragment_6)
        Ui.deny(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals("Mohon izinkan akses penyimpanan", Ui.toast())
        // Neither refused request may start an activity, and the form must stay on top.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertTrue(Ui.top(activity) is FormFragment)
    }

    @Test
    fun recycledRowShowsItsTextField() {
        val activity = Ui.start()
        val photo = Uri.fromFile(File(activity.cacheDir, "baris.jpg").apply { writeBytes(jpeg(Color.GREEN)) })
        // The first object holds only imageData, and the second holds a label and tag. Both are
        // bound in turn to one holder created with view type 0.
        val adapter = FormAdapter(activity, mutableListOf(FormAdapter.FormObject(JSONObject().put("imageData", photo), 2),
            FormAdapter.FormObject(JSONObject().put("label", "Lokasi").put("tag", "Satu baris"), 1)), object : FormAdapter.FormListener {
                override fun editTextListener(position: Int, value: String) {}
                override fun onFailedListener(e: Exception?) {}
            })
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        // The second bind must show the text layout and hide the image the first bind used, so
        // each bind resets what the previous item set.
        assertEquals(android.view.View.VISIBLE, holder.itemView.findViewById<android.view.View>(R.id.constraintLayout_item_form_1).visibility)
        assertEquals(android.view.View.GONE, holder.itemView.findViewById<android.view.View>(R.id.imageView_form_item_3).visibility)
    }

    @Test
    fun missingSettingsAreNamedAndLeftOutOfThePdf() {
        val activity = openForm(settings = false, switchesOff = emptyList())
        fillFields(activity)
        saveAs(activity, "lap3", R.id.button_dialog_close_archives_5)
        Ui.waitFor("preview dialog") { Ui.dialog().findViewById<TextView>(R.id.button_dialog_preview_4) != null }
        for (setting in listOf("logo", "petugas", "supervisor"))
            // One toast is expected for each missing setting, named logo, petugas and supervisor
            // in the app's messages.
            assertTrue(setting, ShadowToast.showedToast("Mohon untuk melengkapi setting $setting di pengaturan"))
        val (text, images) = read(pdf("lap3"))
        assertTrue(text.contains("Gudang 3"))
        assertFalse(text.contains("Yang membuat laporan") || text.contains("Mengetahui,"))
        // No signature blocks and no images, since no logo, photo or signature was added.
        assertEquals(emptyList<String>(), images)
    }

    @Test
    fun flagsOffLeaveDateOpenAndSettingsOutOfThePdf() {
        // Template switches 7 to 10 are turned off when the template is added.
        val activity = openForm(settings = true, switchesOff = listOf(R.id.switch_dialog_setting_7, R.id.switch_dialog_setting_8,
            R.id.switch_dialog_setting_9, R.id.switch_dialog_setting_10))
        // With those switches off, the date field stays editable.
        assertTrue(activity.find<EditText>(R.id.editText_form_fragment_2_1_2).isEnabled)
        fillFields(activity)
        saveAs(activity, "lap4", R.id.button_dialog_close_archives_5)
        Ui.waitFor("preview dialog") { Ui.dialog().findViewById<TextView>(R.id.button_dialog_preview_4) != null }
        val (text, images) = read(pdf("lap4"))
        assertTrue(text.contains("Atap bocor"))
        assertFalse(text.contains("Yang membuat laporan") || text.contains("Mengetahui,") || text.contains("Dewi"))
        // Even with settings stored, neither signature block nor the logo reaches the PDF.
        assertEquals(emptyList<String>(), images)
    }

    @Test
    fun photosAreResizedAndTurnedUpright() {
        val viewModel = FormViewModel()
        // Fitting 400x200 into a 100x100 box gives exactly 100x100, so the aspect ratio is not
        // kept.
        val resized = viewModel.getResizedBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 100, 100)
        assertEquals(100 to 100, resized.width to resized.height)
        // a decoded photo already of that size comes back itself, and stays usable
        val photo = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false)
        assertFalse(viewModel.getResizedBitmap(photo, 512, 512).isRecycled)

        val file = File.createTempFile("foto", ".jpg")
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file.outputStream())
        // The orientation is read from the file's EXIF data, while the pixels come from the bitmap
        // argument.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        val turned = viewModel.getBitmapOriented(Uri.fromFile(file), Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888))
        // ROTATE_90 turns 40x20 into 20x40, and NORMAL below leaves it at 40x20.
        assertEquals(20 to 40, turned.width to turned.height)
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString()) }.saveAttributes()
        val upright = viewModel.getBitmapOriented(Uri.fromFile(file), Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888))
        assertEquals(40 to 20, upright.width to upright.height)
    }

    @Test
    fun archivesListOpenAndDeleteAfterAsking() {
        val activity = openForm(settings = true, switchesOff = emptyList())
        fillFields(activity)
        galleryPhoto(activity)
        saveAs(activity, "lap5", R.id.button_dialog_close_archives_5)
        Ui.waitFor("preview dialog") { Ui.dialog().findViewById<TextView>(R.id.button_dialog_preview_3) != null }
        // The preview dialog's third button goes back to the home screen.
        Ui.dialog().findViewById<TextView>(R.id.button_dialog_preview_3).performClick()
        Ui.waitFor("home") { Ui.top(activity) is com.caltaria.ui.main.HomeFragment }
        // Tab 1 holds the archive list.
        activity.find<TabLayout>(R.id.tabLayout_home_fragment_2).getTabAt(1)!!.select()
        val list = activity.find<RecyclerView>(R.id.recyclerView_archives_fragment_1)
        Ui.waitFor("archive listed") { list.childCount == 1 }
        val item = list.getChildAt(0)
        assertEquals("lap5", item.findViewById<TextView>(R.id.textView_item_archives_2).text.toString())
        assertEquals("Laporan Harian", item.findViewById<TextView>(R.id.textView_item_archives_3).text.toString())
        // The row shows the saved archive's name, title and date, and the date equals
        // FormViewModel.getTime().
        assertEquals(formViewModel(activity).getTime(), item.findViewById<TextView>(R.id.textView_item_archives_4).text.toString())
        val photo = item.findViewById<android.widget.ImageView>(R.id.imageView_item_archives_1)
        // The row's image is filled from the archive's first photo, here the gallery one.
        Ui.waitFor("first photo") { photo.drawable is android.graphics.drawable.BitmapDrawable }

        item.findViewById<android.view.View>(R.id.constraintLayout_item_archive).performClick()
        Ui.idle()
        assertTrue(Ui.top(activity) is ArchiveDetailFragment)
        StrictMode.enableDeathOnFileUriExposure()
        // Sharing from the detail screen must also use a content Uri with read permission.
        activity.click(R.id.button_archive_detail_fragment_2)
        StrictMode.disableDeathOnFileUriExposure()
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", share.type)
        assertEquals(shared(activity, "lap5"), share.getParcelableExtra(Intent.EXTRA_STREAM))
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        activity.onBackPressed()
        Ui.idle()

        val again = activity.find<RecyclerView>(R.id.recyclerView_archives_fragment_1)
        Ui.waitFor("archive listed again") { again.childCount == 1 }
        // The row's delete button asks first, and the dialog's confirm button deletes.
        again.getChildAt(0).findViewById<android.view.View>(R.id.imageButton_item_archives_5).performClick()
        Ui.idle()
        Ui.dialog().findViewById<TextView>(R.id.button_dialog_delete_template_3).performClick()
        Ui.waitFor("archive removed") { again.adapter!!.itemCount == 0 }

        // A later archive without photos shows none on the row that showed one.
        activity.userRepository.setArchive(com.caltaria.controller.jetpack.Archive("lap7",
            JSONObject().put("fileName", "lap7").put("title", "Tanpa foto").put("date", "1 Jan 2026").put("data", JSONArray()).toString(),
            Ui.prefs(activity).getString("email", "")))
        // The row is stored directly through the repository, with an empty data array.
        Ui.waitFor("new archive listed") { again.childCount == 1 }
        Ui.settle()
        // The check expects a null drawable, not the bitmap the row showed for lap5.
        assertNull(again.getChildAt(0).findViewById<android.widget.ImageView>(R.id.imageView_item_archives_1).drawable)
    }
}
