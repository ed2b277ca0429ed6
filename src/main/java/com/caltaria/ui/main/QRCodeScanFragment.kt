/*
 * Scans QR codes with the camera and imports the shared template that a valid code points to. On
 * each resume the fragment checks the camera permission and either requests it or starts the
 * scanner. A scanned payload is split into sender UID and file name, combined with this user's
 * stored uid, and handed to QRCodeScanViewModel. The repository's JSON reply comes back through
 * the observed LiveData: success shows the message and goes to HomeFragment, failure only shows
 * it. onStop releases the camera.
 */
package com.caltaria.ui.main

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.caltaria.MainActivity
import com.caltaria.R
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.json.JSONObject

class QRCodeScanFragment : Fragment() {

    companion object {
        fun newInstance() = QRCodeScanFragment()
    }

    /**
     * Assigned in onActivityCreated, which runs before onResume, so the scan handler set up by
     * startCamera can use it.
     */
    private lateinit var viewModel: QRCodeScanViewModel
    // Set when the camera is denied, so onResume doesn't ask again at once
    private var cameraDenied = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.qrcode_scan_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(QRCodeScanViewModel::class.java)
        // Must run before any scan, because the view model dereferences its repository with !!.
        viewModel.init((activity as MainActivity).userRepository)


        // The reply must hold "isSuccess" and "responseData"; getBoolean and getString throw
        // JSONException if either key is missing.
        viewModel.getTemplateImportGetListener().observe(this, object : Observer<JSONObject?> {
            override fun onChanged(json: JSONObject?) {
                if (json != null){
                    if (json.getBoolean("isSuccess")) {
                        val message =json.getString("responseData")
                        (activity as MainActivity).popUp(message)
                        (activity as MainActivity).changeFragment(HomeFragment(),"HomeFragment")
                    }else{
                        val message =json.getString("responseData")
                        (activity as MainActivity).popUp(message)
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so a permission granted in system settings starts the camera on
        // return.
        if (ContextCompat.checkSelfPermission(this.context!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            // Request code 100 is the one matched in onRequestPermissionsResult.
            if (!cameraDenied) requestPermissions(arrayOf(Manifest.permission.CAMERA), 100)
        }else{
            startCamera()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            100->{
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] ==PackageManager.PERMISSION_GRANTED){
                    startCamera()
                }else{
                    // Stays true for this fragment instance, so later resumes skip the request.
                    cameraDenied = true
                    (activity as MainActivity).popUp("Mohon izinkan akses kamera")
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        (activity as MainActivity).stopLoading()
        // Every onStop releases the camera, and onResume starts it again through startCamera.
        view!!.findViewById<ZXingScannerView>(R.id.ZXINGScanner_1).stopCamera()
    }


    private fun startCamera(){
        view!!.findViewById<ZXingScannerView>(R.id.ZXINGScanner_1).setResultHandler(object :
            ZXingScannerView.ResultHandler {
            override fun handleResult(result: Result) {
                // Any other code is no template's; the scanner goes on for the next one
                if (!result.text.contains("#")) {
                    (activity as MainActivity).popUp("QR Code tidak dikenali")
                    // The scanner stops delivering results after each one, so this re-arms it with
                    // the same handler. After a valid code the preview is not resumed, and no
                    // further scans arrive until the camera restarts.
                    view!!.findViewById<ZXingScannerView>(R.id.ZXINGScanner_1).resumeCameraPreview(this)
                    return
                }
                (activity as MainActivity).startLoading()
                // QR payload is "<senderUID>#<fileName>"
                val senderUID=result.text.split("#")[0]
                // Example: "abc#report" gives senderUID "abc" and fileName "report"; "a#b#c" gives
                // "a" and "b" and drops the rest.
                val fileName=result.text.split("#")[1]
                val allData = JSONObject()
                // The uid is the one RegisterViewModel saves under the same preferences name and
                // key after sign-up.
                allData.put("myUID",context!!.getSharedPreferences("reportmaker",Context.MODE_PRIVATE).getString("uid",""))
                allData.put("senderUID",senderUID)
                allData.put("fileName",fileName)
                // Returns at once; the result arrives later through the LiveData observed in
                // onActivityCreated.
                viewModel.setTemplateImport((activity as MainActivity).viewModel.getDB(),(activity as MainActivity).viewModel.getStorage(),allData)
            }
        })
        view!!.findViewById<ZXingScannerView>(R.id.ZXINGScanner_1).startCamera()
    }

}
