/*
 * Lets the user draw a signature, wipe it, and save it under a typed name. The pad is cleared in
 * place; saving goes through a dialog that packs the pad's transparent bitmap and the name into a
 * JSONObject, passes it with a context to the host activity's view model through setSignature, and
 * then pops this fragment off the back stack. The host activity is cast to MainActivity, so any
 * other host throws a ClassCastException.
 */
package com.caltaria.ui.main

import android.annotation.SuppressLint
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import com.caltaria.MainActivity
import com.caltaria.R
import com.github.gcacace.signaturepad.views.SignaturePad
import org.json.JSONObject

class SignatureFragment : Fragment() {

    companion object {
        fun newInstance() = SignatureFragment()
    }

    private lateinit var viewModel: SignatureViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.signature_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to this fragment; the view model holds no state.
        viewModel = ViewModelProviders.of(this).get(SignatureViewModel::class.java)

        // view!! depends on onActivityCreated running after onCreateView has returned the inflated
        // layout.
        view!!.findViewById<ImageButton>(R.id.imageButton_signature_fragment_2).setOnClickListener {
            view!!.findViewById<SignaturePad>(R.id.signaturePad_signature_fragment_1).clear()
        }

        view!!.findViewById<ImageButton>(R.id.imageButton_signature_fragment_3).setOnClickListener {
            lastDialog()
        }
    }

    @SuppressLint("InflateParams")
    private fun lastDialog() {
        val context = this.context!!
        val builder = AlertDialog.Builder(context)
        // A null root is used because the layout becomes the dialog's content, which is why
        // InflateParams is suppressed.
        val view = layoutInflater.inflate(R.layout.dialog_save_signature, null)
        builder.setView(view)
        val dialog = builder.create()

        val fileName = view.findViewById<EditText>(R.id.editText_dialog_save_signature_2)
        val saveButton = view.findViewById<Button>(R.id.button_dialog_save_signature_3)

        saveButton.setOnClickListener {
            val s = fileName.text.toString()
            // An empty name keeps the dialog open and shows a pop-up message instead, but a name
            // of only spaces passes this check.
            if (s != "") {
                (activity as MainActivity).hideKeyboard()
                val obj = JSONObject()
                // The signature pad lives in the fragment's layout, not in the dialog's
                obj.put("imageBitmapSource", this@SignatureFragment.view!!.findViewById<SignaturePad>(R.id.signaturePad_signature_fragment_1).transparentSignatureBitmap)
                obj.put("signatureName", s)
                val mainViewModel = (activity as MainActivity).viewModel
                // context!! throws if the fragment has already been detached when the button is
                // tapped.
                mainViewModel.setSignature(obj, this@SignatureFragment.context!!)
                // This fragment is popped first, and then the dialog, which does not belong to the
                // back stack, is closed on its own.
                fragmentManager!!.popBackStack()
                dialog.cancel()
            } else {
                (activity as MainActivity).popUp("Mohon untuk mengisi nama file")
            }
        }

        dialog.show()
    }

}
