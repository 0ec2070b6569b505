/*
 * Shows a finished photo and lets the user either close the screen or save a copy into the
 * device's DCIM folder. onCreate reads the image URLs from the arguments, and onViewCreated wires
 * the two buttons. When all three URLs are present, onViewCreated shows a waiting dialog and has
 * Picasso load the crop image, and the load callback dismisses the dialog whether the load
 * succeeds or fails. Saving first checks the storage write permission and asks for it if it is
 * missing. With the permission granted, Picasso fetches the electronic image into a custom target,
 * which writes it as a PNG on a background thread and reports the outcome as a Toast on the UI
 * thread.
 */
package com.garsalin.zjz_android.ui.stack.take

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.garsalin.zjz_android.R
import com.garsalin.zjz_android.ui.main.home.HomeFragment
import com.garsalin.zjz_android.util.WaitingDialog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class TakePrintFragment : Fragment() {

    private var waitingDialog: WaitingDialog = WaitingDialog()
    /**
     * Set true when the crop load starts and false in both callback branches; nothing shown here
     * reads it.
     */
    private var loading = false

    private var tradeNo: String? = null
    private var madeElecUrl: String? = null
    private var madePrintUrl: String? = null
    private var madeCropUrl: String? = null
    // Picasso holds targets weakly, so the save target is kept here while it loads.
    private var saveTarget: Target? = null

    val TAG = "javaClass"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws if a bundle exists without the trade number; with no arguments at all
            // the block is skipped and every field stays null.
            tradeNo = it.getString(ARG_TRADE_NO)!!
            madeElecUrl = it.getString(ARG_MADE_ELEC_URL)
            madePrintUrl = it.getString(ARG_MADE_PRINT_URL)
            madeCropUrl = it.getString(ARG_MADE_CROP_URL)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_take_print, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<MaterialButton>(R.id.take_finish_btn).setOnClickListener {
            requireActivity().finish()
        }

        requireView().findViewById<MaterialButton>(R.id.take_save_btn).setOnClickListener {
            saveImage()
        }

        // The crop image is loaded only when all three URLs are present, and only then does the
        // waiting dialog show.
        if (madeElecUrl!=null&&madePrintUrl!=null&&madeCropUrl!=null){
            loading = true
            waitingDialog.show(parentFragmentManager,null)
            loadImage()
        }
    }

    fun loadImage(){
        val cb = object : Callback {
            override fun onSuccess() {
                waitingDialog.dismiss()
                loading = false
            }

            override fun onError(e: Exception?) {
                waitingDialog.dismiss()
                loading = false
            }
        }
        // The image view is looked up at call time, so this must run after the view exists, as it
        // does from onViewCreated.
        Picasso.get().load(madeCropUrl).into(requireView().findViewById<ImageView>(R.id.made_photo_image), cb);
    }


    fun saveImage(){
        // When the permission is missing, this tap saves nothing and only triggers the request.
        if (galleryAllPermissionsGranted()) {
            val cb = object : Callback {
                override fun onSuccess() {
                    Toast.makeText(
                        requireContext(),
                        "保存成功，请在相册中查看！",
                        Toast.LENGTH_LONG
                    ).show()
                }

                override fun onError(e: Exception?) {
                    Toast.makeText(
                        requireContext(),
                        "保存失败：${e?.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            // Each tap replaces saveTarget, so only the most recent target is strongly held.
            Picasso.get().load(madeElecUrl).into(picassoImageTarget(cb).also { saveTarget = it })
        } else {
            // The result goes back to this fragment under request code 300.
            requestPermissions(
                REQUIRED_GALLERY_PERMISSIONS, REQ_PERMISSION_GALLERY
            )
        }
    }

    private fun galleryAllPermissionsGranted() = HomeFragment.REQUIRED_GALLERY_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            requireContext(), it
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun picassoImageTarget(cb: Callback): Target {
        Log.d("picassoImageTarget", " picassoImageTarget")
        // The name comes from the current time in milliseconds, e.g. 1700000000000 gives
        // zjz_1700000000000.png.
        val imageName = String.format("zjz_%d.png", System.currentTimeMillis())
        // throws if the fragment is not attached
        requireContext()
        // The directory is fixed when the target is built, before the download completes.
        val imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                // Picasso calls onBitmapLoaded on the main thread, so the PNG encoding and the
                // disk write are moved to a worker thread.
                Thread {
                    val imgFile = File(imageDir, imageName)
                    var ostream: FileOutputStream? = null
                    try {
                        ostream = FileOutputStream(imgFile)
                        // A false return from compress becomes an IOException, so it takes the
                        // same error path as a failed open or write; PNG is lossless, so the
                        // quality value has no effect.
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream)) throw IOException("compress failed")
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // report the failure instead of a successful save
                        activity?.runOnUiThread {
                            if (isAdded) cb.onError(e)
                        }
                        // Returning early skips the success post, while the finally block still
                        // closes the stream.
                        return@Thread
                    } finally {
                        try {
                            ostream?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    // The callback shows a Toast, so it is posted back to the UI thread, and only
                    // while the fragment is still attached.
                    activity?.runOnUiThread {
                        if (isAdded) cb.onSuccess()

                    }
                    // This runs on the worker thread whether or not the Toast was shown.
                    Log.i("image", "image saved to >>>${imgFile.absolutePath}")
                }.start()
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                // Picasso reports failures on the main thread, so the callback is called directly
                // without posting.
                cb.onError(e)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }

        }
    }

    companion object {

        val ARG_TRADE_NO = "trade_no"
        val ARG_MADE_ELEC_URL = "made_elec_url"
        val ARG_MADE_PRINT_URL = "made_print_url"
        val ARG_MADE_CROP_URL = "made_crop_url"

        val REQ_PERMISSION_GALLERY = 300
        /**
         * Only this single permission is requested when saving.
         */
        val REQUIRED_GALLERY_PERMISSIONS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        @JvmStatic
        fun newInstance(tradeNo: String) =
                TakePrintFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_TRADE_NO, tradeNo)
                    }
                }
    }
}
