/*
 * Shows a PDF chosen in the archive list and lets the user share that file. Before switching here,
 * ArchivesFragment stores the chosen row's JSON in MainActivity's viewModel.archiveDetailHolder.
 * onActivityCreated reads the "archiveUri" string from it, loads that URI into the PDF viewer and
 * wires the share button. When the holder is null, nothing is loaded and the button gets no
 * listener.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.caltaria.MainActivity
import com.caltaria.R
import com.github.barteksc.pdfviewer.PDFView
import java.io.File

class ArchiveDetailFragment : Fragment()
{

    private lateinit var viewModel: ArchiveDetailViewModel

    companion object
    {
        fun newInstance(): ArchiveDetailFragment
        {
            return ArchiveDetailFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.archive_detail_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(ArchiveDetailViewModel::class.java)

        if((activity as MainActivity).viewModel.archiveDetailHolder != null)
        {
            val archiveDetailHolder = ((activity as MainActivity).viewModel.archiveDetailHolder)!!
            // JSONObject.getString throws JSONException if the holder has no "archiveUri" key.
            val uri = Uri.parse(archiveDetailHolder.getString("archiveUri"))

            // view!! relies on onCreateView having already returned the inflated layout, which
            // holds by the time onActivityCreated runs.
            view!!.findViewById<PDFView>(R.id.PDFView_archive_detail_fragment_1).fromUri(uri).load()

            view!!.findViewById<Button>(R.id.button_archive_detail_fragment_2).setOnClickListener {

                // The file shown in the viewer is sent through the app's FileProvider, with read
                // access granted to the receiver.
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "application/pdf"
                // The URI's path is treated as a local file path. getUriForFile throws
                // IllegalArgumentException if that file lies outside the paths configured for this
                // provider authority.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context!!, "com.reportmaker.www", File(uri.path)))
                // Without this flag the receiving app could not open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.putExtra(Intent.EXTRA_SUBJECT, "Share File")
                intent.putExtra(Intent.EXTRA_TEXT, "Share file . . .")
                startActivity(Intent.createChooser(intent, "Share File"))
            }
        }

    }

}
