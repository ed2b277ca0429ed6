/*
 * Shows a form whose field rows come from the form data held by the activity's view model, lets
 * the user add gallery images, camera photos and signatures as extra rows, and exports everything
 * to a PDF. onActivityCreated asks FormViewModel for the logo, supervisor and officer settings,
 * and its observers pass each result to setSettingData. createPDF reads those settings back
 * through getSettingData. createPDF runs on a background thread through doAsync and reads field
 * text from the RecyclerView's row views and images from the view model's sorted data. It writes
 * the file to a "reportmaker" folder on external storage and stores an Archive record, then either
 * shares the file or shows a save dialog. The UI work is posted back with uiThread.
 */
package com.caltaria.ui.main

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.caltaria.MainActivity
import com.caltaria.R
import com.caltaria.controller.jetpack.Archive
import com.caltaria.controller.recyclerview.FormAdapter
import com.itextpdf.text.BaseColor
import com.itextpdf.text.Chunk
import com.itextpdf.text.Document
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.Paragraph
import com.itextpdf.text.Phrase
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Expects to be hosted by MainActivity, since every activity access casts to it, and takes all
 * form content from that activity's view model rather than from fragment arguments.
 */
class FormFragment : Fragment() {

    /**
     * Set in onActivityCreated. Every click listener, onActivityResult and
     * onRequestPermissionsResult reads request codes or data through it, so none of them may run
     * before that.
     */
    private lateinit var viewModel: FormViewModel

    /**
     * Created by showList. It must run before the first notifyDataSetChanged or notifyItemInserted
     * call, or the lateinit access throws.
     */
    lateinit var formAdapter: FormAdapter
    /**
     * The adapter is handed this same list in showList, so adding here and then calling a notify
     * method is what makes rows appear. Type 1 rows come from the form's "data" array, type 2 from
     * gallery or camera images, and type 3 from signatures.
     */
    var formObjects: MutableList<FormAdapter.FormObject> = ArrayList()
    /**
     * Holds only the most recently created row. Each add site assigns it and then appends it, so
     * it carries no state of its own between calls.
     */
    lateinit var formObject: FormAdapter.FormObject
    // Picasso keeps targets only weakly; this keeps the logo's until it has loaded.
    private var logoTarget: Target? = null
    // Set when the camera is denied, so onResume doesn't ask again at once
    private var cameraDenied = false


    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.form_fragment, container, false)
    }

    @SuppressLint("RestrictedApi", "InlinedApi", "InflateParams")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ViewModelProviders.of(this) scopes FormViewModel to this fragment, so values kept in it,
        // such as photoPath, outlive a recreated view. init has to run before the setting requests
        // below.
        viewModel = ViewModelProviders.of(this).get(FormViewModel::class.java)
        viewModel.init((activity as MainActivity).getUserRepository())

        // The activity's database handle is passed to each of the three setting requests, which
        // look up records for the stored uid.
        val db = (activity as MainActivity).getViewModel().getDB()

        val uid = context!!.getSharedPreferences("reportmaker", Context.MODE_PRIVATE).getString("uid", "")
        val data = JSONObject().apply {
            put("uid", uid)
        }

        // All three requests send the same uid payload. Their results come back only through the
        // LiveData fields observed next, and those fields are nullable, so an observer is
        // registered only when the field exists at this point.
        viewModel.getSettingLogoServer(db, data)
        viewModel.getSettingSupervisorServer(db, data)
        viewModel.getSettingOfficerServer(db, data)

        // A non-null record holds a JSON string in value. Its logoURL is loaded through Picasso at
        // 85 by 85 pixels. A null record stores null as settingLogo, so createPDF shows the
        // settings prompt instead of drawing a logo.
        viewModel.settingLogoDatabase?.observe(this, Observer {

            if (it != null){
                val result = JSONObject(it.value)

                Picasso.get().load(result.getString("logoURL"))
                    .resize(85, 85)
                    .into(object: Target{
                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {

                            // The URL is swapped for the decoded bitmap. The settingLogo object
                            // then carries logoBitmap and logoPosition, the two keys createPDF
                            // reads.
                            result.remove("logoURL")
                            result.put("logoBitmap", bitmap)

                            Log.d("reportmaker", "FormFragment/98 : $result")

                            viewModel.setSettingData("settingLogo", result)

                        }

                        // On failure only the message is shown, and settingLogo stays as it was,
                        // so a PDF made afterwards may have no logo.
                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                            (activity as MainActivity).popUp(e?.message.toString())
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        }

                    }.also { logoTarget = it })
            }
            else{
                viewModel.setSettingData("settingLogo", null)
            }
        })

        // Unlike the logo, the supervisor record is stored as parsed, with no further loading
        // step.
        viewModel.settingSupervisorDatabase?.observe(this, Observer {

            if (it != null){
                val result = JSONObject(it.value)
                viewModel.setSettingData("settingSupervisor", result)
            }
            else{
                viewModel.setSettingData("settingSupervisor", null)
            }
        })

        // The officer record is stored the same way. createPDF later reads settingOfficerTotal and
        // the numbered name and position keys from it.
        viewModel.settingOfficerDatabase?.observe(this, Observer {

            if (it != null){
                val result = JSONObject(it.value)
                viewModel.setSettingData("settingOfficer", result)
            }
            else{
                viewModel.setSettingData("settingOfficer", null)
            }
        })

        // Reports failed setting requests. When isSuccess is false, responseData is shown as the
        // message, and successful responses are ignored here.
        viewModel.getSettingGetListener().observe(this, Observer {
            if (it != null){
                if (!it.getBoolean("isSuccess")){
                    (activity as MainActivity).popUp(it.getString("responseData"))
                }
            }
        })

        // Clearing focus and hiding the keyboard first ends any pending edit before
        // SignatureFragment takes over. The drawn signature comes back through the getSignature
        // observer further down.
        view!!.findViewById<ImageButton>(R.id.imageButton_form_fragment_3).setOnClickListener {

            view!!.findViewById<ConstraintLayout>(R.id.constraintLayout_form_fragment_2_1).clearFocus()
            (activity as MainActivity).hideKeyboard()
            (activity as MainActivity).changeFragment3(SignatureFragment(), "SignatureFragment")
        }

        view!!.findViewById<ImageButton>(R.id.imageButton_form_fragment_4).setOnClickListener {

            (activity as MainActivity).hideKeyboard()

            // ACTION_GET_CONTENT with an image type returns one picked Uri in data.data, which
            // onActivityResult turns into a type 2 row.
            val intentPickImageMultiple = Intent()
            intentPickImageMultiple.type = "image/*"
            intentPickImageMultiple.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(intentPickImageMultiple, viewModel.getRequestCode("PICK_IMAGE_MULTIPLE"))

        }

        view!!.findViewById<ImageButton>(R.id.imageButton_form_fragment_5).setOnClickListener {

            // With the permission held, the camera app is started straight away. Otherwise the
            // request goes out under code 100, and this button has to be pressed again after a
            // grant.
            Log.d("REPORTMAKER", "FormFragment/176 : Calling camera")
            // The camera app can't be started while the camera is denied, so it is asked for again
            if (ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                dispatchTakePictureIntent()
            else
                requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 100)
        }

        view!!.findViewById<Button>(R.id.button_form_fragment_6).setOnClickListener {

            // The storage request reuses the PICK_IMAGE_MULTIPLE request code, and
            // onRequestPermissionsResult opens the file name dialog for that code when the
            // permission is granted. With the permission already held, the dialog opens here
            // directly.
            if (ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
                requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), viewModel.getRequestCode("PICK_IMAGE_MULTIPLE"))
            }
            else{
                requestFileNameDialog()
            }
        }

        // Scrolls to the list's measured height, which reaches its last rows, where new images and
        // signatures are appended, and then hides the button again. The button is shown each time
        // such a row is added.
        view!!.findViewById<FloatingActionButton>(R.id.floatingActionButton_form_fragment_7).setOnClickListener {

            (activity as MainActivity).hideKeyboard()
            view!!.findViewById<NestedScrollView>(R.id.nestedScrollView_form_fragment_2)
                .smoothScrollTo(0, view!!.findViewById<RecyclerView>(R.id.recyclerView_form_fragment_2_1_3).measuredHeight)
            view!!.findViewById<FloatingActionButton>(R.id.floatingActionButton_form_fragment_7).visibility = GONE
        }

        // The date field starts with viewModel.getTime(). When isAutomaticDate is 1 the field is
        // disabled, so the PDF and the archive always carry that generated time.
        view!!.findViewById<EditText>(R.id.editText_form_fragment_2_1_2).setText(viewModel.getTime())
        view!!.findViewById<TextView>(R.id.textView_form_fragment_1_1).setText((activity as MainActivity).getViewModel().getFormData().getString("title"))

        if ((activity as MainActivity).getViewModel().getFormData().getInt("isAutomaticDate") == 1){
            view!!.findViewById<EditText>(R.id.editText_form_fragment_2_1_2).isEnabled = false
        }

        // Must run before the rows are loaded below, because formAdapter is created here and
        // notified at the end of the loop.
        showList()

        // The form's "data" value is a JSON array string, and each element becomes one type 1 row.
        // Clearing first means a rerun of onActivityCreated rebuilds the list from form data only,
        // dropping any images or signatures added earlier.
        val dataString = (activity as MainActivity).getViewModel().getFormData().getString("data")
        val array = JSONArray(dataString)

        formObjects.clear()

        for (i in 0 until array.length()){

            val obj = array.getJSONObject(i)

            formObject = FormAdapter.FormObject(obj, 1)
            formObjects.add(formObject)
        }

        formAdapter.notifyDataSetChanged()


        // Any scroll hides the jump button, because the user is already moving through the list.
        view!!.findViewById<NestedScrollView>(R.id.nestedScrollView_form_fragment_2).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
            view!!.findViewById<FloatingActionButton>(R.id.floatingActionButton_form_fragment_7).visibility = GONE
        })


        (activity as MainActivity).getViewModel().getSignature().observe(this, Observer {

            // Only objects with imageData become type 3 rows. resetSignature runs after the insert
            // so that a later delivery of the same value, for example when the observer is
            // registered again, does not add the signature twice.
            if (it != null){
                if (it.opt("imageData") != null){
                    formObject = FormAdapter.FormObject(it, 3)
                    formObjects.add(formObjects.size, formObject)

                    formAdapter.notifyItemInserted(formObjects.size - 1)

                    view!!.findViewById<FloatingActionButton>(R.id.floatingActionButton_form_fragment_7).visibility = VISIBLE
                    (activity as MainActivity).getViewModel().resetSignature()
                }
            }
        })
    }

    /**
     * The dialog asks for a file name. The PDF button passes isExportActive true, so the file is
     * shared once made. The other button passes false, so the file is saved and the archive dialog
     * is shown.
     */
    @SuppressLint("SetTextI18n")
    private fun requestFileNameDialog(){

        val builder = AlertDialog.Builder(context!!)

        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_close_archives, null)
        builder.setView(view)

        val dialog = builder.create()

        val editTextFile = view.findViewById<EditText>(R.id.editText_dialog_close_archives_2)
        val buttonCancel = view.findViewById<Button>(R.id.button_dialog_close_archives_3)
        val buttonPdf = view.findViewById<Button>(R.id.button_dialog_close_archives_4)
        val buttonAll = view.findViewById<Button>(R.id.button_dialog_close_archives_5)

        buttonCancel.setOnClickListener {
            dialog.cancel()
        }

        buttonPdf.setOnClickListener {

            // An empty name keeps the dialog open with a prompt. Any other text is used as typed
            // for the file name, and an existing file with that name is overwritten, since
            // FileOutputStream truncates it.
            if (editTextFile.text.toString() != ""){
                createPDF(editTextFile.text.toString(), true)
                dialog.cancel()
            }
            else{
                (activity as MainActivity).popUp("Mohon mengisi nama file")
            }
        }

        buttonAll.setOnClickListener {

            if (editTextFile.text.toString() != ""){
                createPDF(editTextFile.text.toString(), false)
                dialog.cancel()
            }
            else{
                (activity as MainActivity).popUp("Mohon mengisi nama file")
            }
        }

        dialog.show()
    }

    /**
     * Writes, in order: logo, title, date table, one table per field row, images and signatures
     * from the sorted data, then the officer and supervisor blocks, each gated by a flag in the
     * form data. It then stores the archive and hands off to sharing or the save dialog. Any
     * exception thrown inside stops the loading indicator and shows the message.
     */
    private fun createPDF(fileName: String, isExportActive: Boolean) {

        (activity as MainActivity).startLoading()

        // Read once on the calling thread before doAsync. Settings that arrive after this point
        // are not used by this run.
        var settingData = viewModel.getSettingData()
        Log.d("REPORTMAKER", "FormFragment/172 : ${settingData.get("settingLogo")}")
        Log.d("REPORTMAKER", "FormFragment/173 : ${settingData.get("settingSupervisor")}")
        Log.d("REPORTMAKER", "FormFragment/174 : ${settingData.get("settingOfficer")}")

        // The body runs off the main thread. Every popUp, stopLoading and startActivity inside it
        // goes through uiThread.
        doAsync {

            try{

                val savedData = JSONArray()

                // Everything is written to a fixed folder under external storage. mkdirs does
                // nothing when the folder already exists, which is why it is called every time.
                val path = Environment.getExternalStorageDirectory().absolutePath + "/reportmaker"
                val file = File(path)

                file.mkdirs()

                val formData = (activity as MainActivity).getViewModel().getFormData()

                val pdfFile = fileName + ".pdf"

                val output  = File(file, pdfFile)
                val document = Document()
                // The writer has to be bound to the document before open. The output stream is
                // flushed and closed when document.close is called at the end.
                val pdfWriter  = PdfWriter.getInstance(document, FileOutputStream(output))


                document.open()
                document.setPageSize(PageSize.A4)
                document.addCreationDate()
                document.addAuthor("Report Maker")
                document.addCreator("reportmaker.example")

                // With hasLogo set but no logo setting stored, the PDF is still produced without a
                // logo, and only the prompt is shown.
                if(formData.getInt("hasLogo") == 1){
                    if(settingData.get("settingLogo") != null){
                        val settingDataLogo = settingData.get("settingLogo") as JSONObject

                        val logoBitmap: Bitmap = settingDataLogo.get("logoBitmap") as Bitmap
                        val logoPosition: String = settingDataLogo.getString("logoPosition")

                        val stream = ByteArrayOutputStream()
                        logoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                        val imageData = stream.toByteArray()

                        val image = Image.getInstance(imageData)

                        // Left is 3 percent of the A4 width from the edge. For an image read at
                        // one point per pixel, an 85 pixel logo gives left 595 / 100 × 3 = 17.85,
                        // center (595 − 85) / 2 = 255, and right 595 − (85 + 17.85) = 492.15. Any
                        // other position value puts it at 0.
                        val imagePositionX = if(logoPosition.equals("left", true)){
                            3 * (PageSize.A4.width / 100)
                        } else if(logoPosition.equals("center", true)){
                            (PageSize.A4.width - image.scaledWidth) / 2
                        } else if(logoPosition.equals("right", true)){
                            (PageSize.A4.width - (image.scaledWidth + (PageSize.A4.width / 100 * 3)))
                        } else {
                            0.0f
                        }

                        // The top margin also uses 3 percent of the width rather than the height.
                        // For the same 85 point logo, y = 842 − (85 + 17.85) = 739.15, and that is
                        // the image's lower edge.
                        val imagePositionY = PageSize.A4.height  - (image.scaledHeight + (PageSize.A4.width / 100 * 3))

                        image.setAbsolutePosition(imagePositionX, imagePositionY)

                        document.add(image)
                    }
                    else{
                        uiThread {
                            (activity as MainActivity).popUp("Mohon untuk melengkapi setting logo di pengaturan")
                        }
                    }

                }

                // An absolutely positioned image takes no space in the text flow, so these blank
                // paragraphs push the title down below the logo.
                document.add(Paragraph(" "))
                document.add(Paragraph(" "))
                document.add(Paragraph(" "))

                val pdParagraphTitleFont = Font(Font.FontFamily.TIMES_ROMAN, 20f, Font.BOLD, BaseColor.BLACK)
                val titleChunk = Chunk(formData.getString("title") , pdParagraphTitleFont)
                val title = Paragraph(titleChunk)
                title.alignment = Paragraph.ALIGN_CENTER

                document.add(title)

                document.add(Paragraph(" "))
                document.add(Paragraph(" "))


                // A one-column table with a grey "Tanggal" header cell over the date value.
                // setHeaderRows(1) repeats the header if the table splits across pages.
                val dateTable = PdfPTable(floatArrayOf(1f))
                dateTable.defaultCell.run {
                    horizontalAlignment = (PdfPCell.ALIGN_LEFT)
                }

                val pdtCellHeader = Font(Font.FontFamily.TIMES_ROMAN, 10f, Font.BOLD, BaseColor.BLACK)
                dateTable.addCell(Phrase("Tanggal", pdtCellHeader))
                // The single-column table already holds a complete first row after one addCell, so
                // getRow(0) can reach it to colour the header.
                val pdPRow = dateTable.getRow(0)
                pdPRow.cells[0].run{
                    backgroundColor = BaseColor.LIGHT_GRAY
                }
                dateTable.setHeaderRows(1)

                val pdtCellData = Font(Font.FontFamily.TIMES_ROMAN, 10f, Font.NORMAL, BaseColor.BLACK)
                // The date is read from the on-screen field, so a manual edit is what appears in
                // the PDF and the archive.
                dateTable.addCell(Phrase(view!!.findViewById<EditText>(R.id.editText_form_fragment_2_1_2).text.toString(), pdtCellData))

                document.add(dateTable)

                // Field values are taken from each row's view, because the listener given to the
                // adapter stores nothing. The loop walks every adapter position, including image
                // and signature rows.
                val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView_form_fragment_2_1_3)

                val count = recyclerView.adapter!!.itemCount

                for (i in 0 until count){

                    val item = view!!.findViewById<RecyclerView>(R.id.recyclerView_form_fragment_2_1_3).findViewHolderForAdapterPosition(i)

                    val textViewTitle = item!!.itemView.findViewById<TextView>(R.id.textView_item_form_1_1)
                    val editTextData = item.itemView.findViewById<EditText>(R.id.editText_item_form_1_2)

                    // Rows labelled with this marker are left out of the report
                    if (textViewTitle.text.toString() != "78*\$56"){

                        // Each kept field is also recorded as a typeCode 1 entry with label and
                        // value. savedData becomes the archive's "data" array.
                        val resultSavedData = JSONObject().apply {
                            put("label", textViewTitle.text.toString())
                            put("value", editTextData.text.toString())
                            put("typeCode", 1)
                        }

                        savedData.put(resultSavedData)

                        document.add(Paragraph(" "))

                        // Each field becomes a borderless one-column table: a grey bold label row,
                        // marked as the header, above a normal value row.
                        val table = PdfPTable(floatArrayOf(1f))
                        table.run {
                            defaultCell.border = Rectangle.NO_BORDER
                            defaultCell.verticalAlignment = Element.ALIGN_MIDDLE
                            defaultCell.horizontalAlignment = Element.ALIGN_LEFT

                            val pdtCellHeader = Font(Font.FontFamily.TIMES_ROMAN, 10f, Font.BOLD, BaseColor.BLACK)

                            addCell(Phrase(textViewTitle.text.toString(), pdtCellHeader))

                            val row1 = table.getRow(0)
                            row1.cells[0].backgroundColor = BaseColor.LIGHT_GRAY
                            table.setHeaderRows(1)
                        }

                        val pdtCellData = Font(Font.FontFamily.TIMES_ROMAN, 10f, Font.NORMAL, BaseColor.BLACK)
                        table.addCell(Phrase(editTextData.text.toString(), pdtCellData))

                        document.add(table)
                    }
                }

                // Images and signatures are taken from getSorteredData rather than from the views.
                // Only entries with typeCode 2 or 3 produce output, and any other code is skipped.
                val sorteredData = viewModel.getSorteredData(formObjects)

                for (i in 0 until sorteredData.length()){

                    val item = sorteredData.getJSONObject(i)

                    val typeCode = item.getInt("typeCode")

                    if (typeCode == 2){
                        // The full image is decoded from its Uri through the content resolver, and
                        // getResizedBitmap is then called with 512 by 512.
                        val resultBitmap = MediaStore.Images.Media.getBitmap(context!!.contentResolver, item!!.get("imageData") as Uri)

                        val resultSavedData = JSONObject().apply {
                            put("imageUri", item.get("imageData") as Uri)
                            put("typeCode", 2)
                        }

                        savedData.put(resultSavedData)

                        var resizedBitmap = viewModel.getResizedBitmap(resultBitmap, 512, 512)

                        // Orientation correction is optional. If it throws, the exception is
                        // logged and the resized but unrotated bitmap is used.
                        try {
                            resizedBitmap = viewModel.getBitmapOriented(item.get("imageData") as Uri, resizedBitmap)
                        }
                        catch (e: Exception){
                            Log.i("reportmaker", "FormFragment/403 : ${e.message}\n${e.cause}")
                        }

                        val stream = ByteArrayOutputStream()
                        // Photos are re-encoded as JPEG at quality 100, while signatures below use
                        // PNG, a lossless format that keeps transparency.
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                        val imageData = stream.toByteArray()

                        val image = Image.getInstance(imageData)

                        document.add(Paragraph(" "))

                        // Three columns at 1:2:1 place the image in the middle column, which is
                        // half the table width, with blank cells on both sides. Cell borders are
                        // turned off.
                        val table = PdfPTable(floatArrayOf(1f, 2f, 1f))
                        table.run {
                            defaultCell.horizontalAlignment = (PdfPCell.ALIGN_CENTER)
                            defaultCell.border = (Rectangle.NO_BORDER)

                            addCell(" ")
                            addCell(image)
                            addCell(" ")
                        }

                        document.add(table)
                    }
                    else if(typeCode == 3){
                        val resultBitmap = MediaStore.Images.Media.getBitmap(context!!.contentResolver, item!!.get("imageData") as Uri)

                        val resultSavedData = JSONObject().apply {
                            put("imageUri", item.get("imageData") as Uri)
                            put("signatureName", item.getString("signatureName"))
                            put("typeCode", 3)
                        }

                        savedData.put(resultSavedData)

                        val resizedBitmap = viewModel.getResizedBitmap(resultBitmap, 512, 512)

                        val stream = ByteArrayOutputStream()
                        // PNG keeps the signature's strokes without JPEG artefacts.
                        resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                        val imageData = stream.toByteArray()

                        val image = Image.getInstance(imageData)

                        document.add(Paragraph(" "))

                        val table = PdfPTable(floatArrayOf(1f, 2f, 1f))
                        table.run {
                            defaultCell.horizontalAlignment = (PdfPCell.ALIGN_CENTER)
                            defaultCell.border = (Rectangle.NO_BORDER)

                            addCell(" ")
                            addCell(image)
                            addCell(" ")
                            // The image row is marked as the header so that it repeats if the
                            // table splits. The signature name goes centered in the row below it.
                            table.setHeaderRows(1)
                            addCell(" ")
                            addCell(item.getString("signatureName"))
                            addCell(" ")
                        }

                        document.add(table)
                    }
                }

                // The officer block adds four blank lines, the heading, then four more blank lines
                // as room for a signature. A total of 1 gives centered name and position
                // paragraphs, and 2 gives a two-column table. Any other total prints the heading
                // and no names.
                if(formData.getInt("hasOfficerSignature") == 1){

                    if (settingData.get("settingOfficer") != null){
                        val settingOfficer = settingData.get("settingOfficer") as JSONObject
                        val settingOfficerTotal = settingOfficer.getInt("settingOfficerTotal")

                        document.add(Paragraph(" "))
                        document.add(Paragraph(" "))
                        document.add(Paragraph(" "))
                        document.add(Paragraph(" "))

                        val pdParagraphTitleFont2 = Font(Font.FontFamily.TIMES_ROMAN, 15f, Font.NORMAL, BaseColor.BLACK)
                        val titleChunk2 = Chunk("Yang membuat laporan" , pdParagraphTitleFont2)
                        val title2 = Paragraph(titleChunk2)
                        title2.alignment = Paragraph.ALIGN_CENTER
                        document.add(title2)

                        document.add(Paragraph(" "))
                        document.add(Paragraph(" "))
                        document.add(Paragraph(" "))
                        document.add(Paragraph(" "))

                        val officerName1 = settingOfficer.getString("settingOfficerName1")
                        val officerPosition1 = settingOfficer.getString("settingOfficerPosition1")

                        val nameFont = Font(Font.FontFamily.TIMES_ROMAN, 15f, Font.UNDERLINE, BaseColor.BLACK)
                        val positionFont = Font(Font.FontFamily.TIMES_ROMAN, 15f, Font.NORMAL, BaseColor.BLACK)

                        // The name uses the underlined font and the position the normal one. The
                        // pair is centered as separate paragraphs.
                        if (settingOfficerTotal == 1){
                            val nameChunk = Chunk(officerName1 , nameFont)
                            val name = Paragraph(nameChunk)
                            name.alignment = Paragraph.ALIGN_CENTER
                            document.add(name)

                            val positionChunk = Chunk(officerPosition1, positionFont)
                            val position = Paragraph(positionChunk)
                            position.alignment = Paragraph.ALIGN_CENTER
                            document.add(position)
                        }
                        else if(settingOfficerTotal == 2){

                            val officerName2 = settingOfficer.getString("settingOfficerName2")
                            val officerPosition2 = settingOfficer.getString("settingOfficerPosition2")


                            // Names form the header row and positions the row below, so each
                            // officer's name sits above their position in the same column.
                            val table3 = PdfPTable(floatArrayOf(1f, 1f))
                            table3.run {
                                defaultCell.horizontalAlignment = (PdfPCell.ALIGN_CENTER)
                                defaultCell.border = (Rectangle.NO_BORDER)

                                addCell(Phrase(officerName1, nameFont))
                                addCell(Phrase(officerName2, nameFont))
                                table3.setHeaderRows(1)
                                addCell(Phrase(officerPosition1, positionFont))
                                addCell(Phrase(officerPosition2, positionFont))

                            }

                            document.add(table3)
                        }
                    }
                    else{
                        uiThread {
                            (activity as MainActivity).popUp("Mohon untuk melengkapi setting petugas di pengaturan")
                        }
                    }

                }

                // Same layout as the officer block, but with one blank line before the heading,
                // and the supervisor keys are read from settingSupervisor.
                if(formData.getInt("hasSupervisorSignature") == 1){

                    if (settingData.get("settingSupervisor") != null){

                        val settingSupervisor = settingData.get("settingSupervisor") as JSONObject
                        val settingSupervisorTotal = settingSupervisor.getInt("settingSupervisorTotal")

                        document.add(Paragraph(" "))

                        val pdParagraphTitleFont2 = Font(Font.FontFamily.TIMES_ROMAN, 15f, Font.NORMAL, BaseColor.BLACK)
                        val titleChunk2 = Chunk("Mengetahui," , pdParagraphTitleFont2)
                        val title2 = Paragraph(titleChunk2)
                        title2.alignment = Paragraph.ALIGN_CENTER
                        document.add(title2)

                        document.add(Paragraph(" "))
                        document.add(Paragraph(" "))
                        document.add(Paragraph(" "))
                        document.add(Paragraph(" "))

                        val supervisorName1 = settingSupervisor.getString("settingSupervisorName1")
                        val supervisorPosition1 = settingSupervisor.getString("settingSupervisorPosition1")

                        val nameFont = Font(Font.FontFamily.TIMES_ROMAN, 15f, Font.UNDERLINE, BaseColor.BLACK)
                        val positionFont = Font(Font.FontFamily.TIMES_ROMAN, 15f, Font.NORMAL, BaseColor.BLACK)

                        if (settingSupervisorTotal == 1){
                            val nameChunk = Chunk(supervisorName1 , nameFont)
                            val name = Paragraph(nameChunk)
                            name.alignment = Paragraph.ALIGN_CENTER
                            document.add(name)

                            val positionChunk = Chunk(supervisorPosition1, positionFont)
                            val position = Paragraph(positionChunk)
                            position.alignment = Paragraph.ALIGN_CENTER
                            document.add(position)
                        }
                        else if(settingSupervisorTotal == 2){

                            val supervisorName2 = settingSupervisor.getString("settingSupervisorName2")
                            val supervisorPosition2 = settingSupervisor.getString("settingSupervisorPosition2")


                            val table3 = PdfPTable(floatArrayOf(1f, 1f))
                            table3.run {
                                defaultCell.horizontalAlignment = (PdfPCell.ALIGN_CENTER)
                                defaultCell.border = (Rectangle.NO_BORDER)

                                addCell(Phrase(supervisorName1, nameFont))
                                addCell(Phrase(supervisorName2, nameFont))
                                table3.setHeaderRows(1)
                                addCell(Phrase(supervisorPosition1, positionFont))
                                addCell(Phrase(supervisorPosition2, positionFont))
                            }

                            document.add(table3)
                        }
                    }
                    else{
                        uiThread {
                            (activity as MainActivity).popUp("Mohon untuk melengkapi setting supervisor di pengaturan")
                        }
                    }
                }

                // Closing completes and writes the file. It must happen before the archive record
                // points at it or the share intent hands it out.
                document.close()

                // The four flags are copied from the current form data, so the archive can
                // recreate the same layout.
                val formDataNew = (activity as MainActivity).getViewModel().getFormData()

                val getDataForArchive = JSONObject().apply {

                    put("fileName", fileName)
                    put("title", formData.getString("title"))
                    // The date comes from the view again here, so it matches what was printed.
                    put("date", view!!.findViewById<EditText>(R.id.editText_form_fragment_2_1_2).text.toString())
                    put("data", savedData)

                    put("isAutomaticDate", formDataNew.getInt("isAutomaticDate"))
                    put("hasOfficerSignature", formDataNew.getInt("hasOfficerSignature"))
                    put("hasSupervisorSignature", formDataNew.getInt("hasSupervisorSignature"))
                    put("hasLogo", formDataNew.getInt("hasLogo"))

                    // Android's JSONObject writes a non-JSON value such as a Uri using its
                    // toString. The archive string therefore holds the file Uri as text, and the
                    // same applies to the imageUri entries in savedData.
                    put("archiveUri", Uri.fromFile(output))
                }

                // The archive is saved under the file name with the stored email.
                val email = context!!.getSharedPreferences("reportmaker", Context.MODE_PRIVATE).getString("email", "")
                viewModel.setArchive(Archive(fileName, getDataForArchive.toString(), email))


                uiThread {

                    (activity as MainActivity).stopLoading()

                    // For a plain save, the archive object is kept in the activity's view model,
                    // where ArchiveDetailFragment can reach it from the save dialog's view button.
                    // For export, the PDF is offered to other apps instead.
                    if (!isExportActive){
                        (activity as MainActivity).getViewModel().setArchiveDetailHolder(getDataForArchive)
                        showSaveDone()
                    }
                    else{

                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "application/pdf"
                            // A FileProvider content Uri together with
                            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read a file
                            // kept in this app's storage.
                            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context!!, "com.reportmaker.www", output))
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            putExtra(Intent.EXTRA_SUBJECT, "Share File")
                            putExtra(Intent.EXTRA_TEXT, "Share file . . .")
                        }
                        startActivity(Intent.createChooser(intent, "Share File"))
                    }
                }

            }
            catch (e: Exception){
                // Any failure, whether in file creation, iText or JSON access, ends up here. It
                // stops the loading indicator and shows the message, and no archive is stored.
                Log.d("REPORTMAKER", "FormFragment/483 : ${e.message}")
                uiThread {
                    (activity as MainActivity).stopLoading()
                    (activity as MainActivity).popUp("PDF gagal dibuat: ${e.message}")
                }
            }
        }
    }

    /**
     * Cancel leaves the form by popping the back stack. View opens ArchiveDetailFragment, which
     * relies on the archive holder set just before this dialog is shown.
     */
    internal fun showSaveDone(){

        val builder = AlertDialog.Builder(context!!)

        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_preview, null)
        builder.setView(view)

        val dialog = builder.create()

        val cancelButton = view.findViewById<Button>(R.id.button_dialog_preview_3)
        val viewButton = view.findViewById<Button>(R.id.button_dialog_preview_4)

        cancelButton.setOnClickListener {

            dialog.cancel()
            fragmentManager!!.popBackStack()

        }

        viewButton.setOnClickListener {
            (activity as MainActivity).changeFragment(ArchiveDetailFragment(), "ArchiveDetailFragment")
            dialog.cancel()
        }

        dialog.show()

    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // The app-specific external Pictures folder. createTempFile adds a unique part after the
        // timestamp prefix, so two photos taken in the same second still get different files.
        val storageDir: File? = context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            // Keep the path so the photo can be read back after capture
            viewModel.photoPath = absolutePath
        }
    }

    /**
     * The adapter is bound to formObjects itself, so later additions only need a notify call. obj
     * is its listener.
     */
    private fun showList(){

        formAdapter = FormAdapter(context!!, formObjects, obj)

        val layoutManager = LinearLayoutManager(context)

        view!!.findViewById<RecyclerView>(R.id.recyclerView_form_fragment_2_1_3).layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(R.id.recyclerView_form_fragment_2_1_3).itemAnimator = DefaultItemAnimator()
        view!!.findViewById<RecyclerView>(R.id.recyclerView_form_fragment_2_1_3).adapter = formAdapter

    }

    /**
     * Nothing happens when no activity handles the capture intent. When the file cannot be
     * created, a message is shown and the camera is not started.
     */
    private fun dispatchTakePictureIntent() {

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        takePictureIntent.resolveActivity(context!!.packageManager)?.also {
            // Create the File where the photo should go
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                (activity as MainActivity).popUp("File foto gagal dibuat")

                null
            }
            // Continue only if the File was successfully created
            photoFile?.also {
                val photoURI: Uri = FileProvider.getUriForFile(
                    context!!,
                    "com.reportmaker.www",
                    it
                )
                // With EXTRA_OUTPUT set, the camera writes the full image to the given file. That
                // is why onActivityResult reads viewModel.photoPath rather than the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, viewModel.getRequestCode("REQUEST_TAKE_PHOTO"))
            }
        }
    }

    @SuppressLint("NewApi", "RestrictedApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A picked image becomes a type 2 row holding its content Uri. It is appended at the end,
        // and the jump button is shown.
        if(requestCode == viewModel.getRequestCode("PICK_IMAGE_MULTIPLE") && resultCode == Activity.RESULT_OK && data != null){

            val imageUri = data.data

            val result = JSONObject().apply {
                put("imageData", imageUri)
            }

            formObject = FormAdapter.FormObject(result, 2)
            formObjects.add(formObjects.size, formObject)

            formAdapter.notifyItemInserted(formObjects.size - 1)

            view!!.findViewById<FloatingActionButton>(R.id.floatingActionButton_form_fragment_7).visibility = VISIBLE

        }

        // No check on data here, because with EXTRA_OUTPUT the photo is already in the file whose
        // path createImageFile stored.
        if (requestCode == viewModel.getRequestCode("REQUEST_TAKE_PHOTO") && resultCode == Activity.RESULT_OK) {

            val path = viewModel.photoPath

            val picUri = Uri.fromFile(File(path))

            val result = JSONObject().apply {
                put("imageData", picUri)
            }

            formObject = FormAdapter.FormObject(result, 2)
            formObjects.add(formObjects.size, formObject)

            formAdapter.notifyItemInserted(formObjects.size - 1)

            view!!.findViewById<FloatingActionButton>(R.id.floatingActionButton_form_fragment_7).visibility = VISIBLE
        }

    }

    override fun onResume() {
        super.onResume()

        if(!cameraDenied && ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            // Request code 100 is the camera permission. onResume asks for it each time it is not
            // granted, until the user denies it; the camera button asks again.
            requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 100)
    }

    /**
     * For the storage code, a grant opens the file name dialog. A denial, or an empty result array
     * from an interrupted request, shows the storage prompt.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if(requestCode == viewModel.getRequestCode("PICK_IMAGE_MULTIPLE")){

            if (grantResults.isNotEmpty()){

                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    requestFileNameDialog()
                }
                else{
                    (activity as MainActivity).popUp("Mohon izinkan akses penyimpanan")
                }
            }
            else{
                (activity as MainActivity).popUp("Mohon izinkan akses penyimpanan")
            }
        }

        if (requestCode == 100) {
            // An empty statement on grant; a denial is shown and not asked for again at once.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            else {
                cameraDenied = true
                (activity as MainActivity).popUp("Mohon izinkan akses kamera")
            }
        }
    }

    /**
     * Both callbacks do nothing, so adapter errors go unreported and edits are not stored.
     * createPDF reads field text from the row views instead.
     */
    private val obj = object : FormAdapter.FormListener{
        override fun onFailedListener(e: Exception?) {

        }

        override fun editTextListener(position: Int, value: String) {

        }
    }

    companion object {
        /**
         * Takes no arguments, because the fragment gets its form data from the activity's view
         * model.
         */
        fun newInstance() = FormFragment()
    }
}
