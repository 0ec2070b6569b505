package com.garsalin.zjz_android.ui.stack.take

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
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
import com.squareup.picasso.Picasso.LoadedFrom
import com.squareup.picasso.Target
import com.garsalin.zjz_android.R
import com.garsalin.zjz_android.ui.main.home.HomeFragment
import com.garsalin.zjz_android.util.WaitingDialog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class TakeElecFragment : Fragment() {
    private lateinit var tradeNo: String
    private var madeElecUrl: String? = null
    private var madePrintUrl: String? = null

    val TAG = "javaClass"

    private var waitingDialog: WaitingDialog = WaitingDialog()
    private var loading = false
    // Picasso holds targets weakly, so the save target is kept here while it loads.
    private var saveTarget: Target? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Throws if the trade number argument is missing; with no arguments at all, tradeNo
            // stays uninitialized.
            tradeNo = it.getString(ARG_TRADE_NO)!!
            madeElecUrl = it.getString(ARG_MADE_ELEC_URL)
            madePrintUrl = it.getString(ARG_MADE_PRINT_URL)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_take_elec, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView()
            .findViewById<MaterialButton>(R.id.take_finish_btn)
            .setOnClickListener {
                // close the activity
                requireActivity().finish()
            }

        requireView()
            .findViewById<MaterialButton>(R.id.take_save_btn)
            .setOnClickListener {
                saveImage()
            }

        // The waiting dialog is dismissed only by loadImage's callbacks, and loadImage runs only
        // when both URLs were passed in, so the dialog is shown only then.
        if (madeElecUrl !== null && madePrintUrl !== null) {
            // wait for the image loading
            loading = true
            waitingDialog.show(parentFragmentManager, null)
            loadImage()
        }
    }

    fun loadImage() {
        Picasso.get().load(madeElecUrl).into(requireView().findViewById<ImageView>(R.id.made_photo_image), object: Callback {
            override fun onSuccess() {
                waitingDialog.dismiss()
                loading = false
            }

            override fun onError(e: Exception?) {
                waitingDialog.dismiss()
                loading = false
            }
        })
    }

    fun saveImage() {
        if(galleryAllPermissionsGranted()) {
            Picasso.get().load(madeElecUrl).into(picassoImageTarget(object: Callback {
                override fun onSuccess() {
                    Toast.makeText(requireContext(), "保存成功，请在相册中查看！", Toast.LENGTH_LONG).show()
                }

                override fun onError(e: Exception?) {
                    Toast.makeText(requireContext(), "保存失败：" + e?.message, Toast.LENGTH_LONG).show()
                }

            }).also { saveTarget = it })
        }else {
            // Asks for this class's permission list under REQ_PERMISSION_GALLERY; nothing is saved
            // on this tap.
            requestPermissions(REQUIRED_GALLERY_PERMISSIONS, REQ_PERMISSION_GALLERY)
        }
    }

    // Check if we have all permissions
    private fun galleryAllPermissionsGranted() = HomeFragment.REQUIRED_GALLERY_PERMISSIONS.all {
        // Check if all the permissions in the Required permissions is granted or not
        ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
    }

    private fun picassoImageTarget(cb: Callback): Target {
        Log.d("picassoImageTarget", " picassoImageTarget")
        // The name is fixed when the target is built, once per save, for example zjz_12345.png for
        // a millisecond value of 12345.
        val imageName = String.format("zjz_%d.png", System.currentTimeMillis())
        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Taken while the fragment is attached, so the save thread does not need the fragment.
        val ctx = requireContext().applicationContext
        return object : Target {

            override fun onBitmapLoaded(bitmap: Bitmap, from: LoadedFrom) {
                // Picasso delivers the bitmap on the main thread, so the PNG encoding and file
                // write run on a new thread to keep the UI responsive.
                Thread(Runnable {
                    val file = File(directory, imageName)
                    var fos: FileOutputStream? = null
                    try {
                        fos = FileOutputStream(file)
                        // PNG is lossless, so the quality value of 100 does not change the output.
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) throw IOException("compress failed")
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // report the failure instead of a successful save
                        activity?.runOnUiThread(Runnable {
                            if (isAdded) cb.onError(e)
                        })
                        // Returning here skips the success callback and the media scan, while the
                        // finally block still closes the stream.
                        return@Runnable
                    } finally {
                        try {
                            fos?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }

                    // Callbacks touch Toast and views, so they are posted back to the UI thread,
                    // and only while the fragment is still attached.
                    activity?.runOnUiThread(Runnable {
                        if (isAdded) cb.onSuccess()
                    })

                    // Scanning registers the new file so it appears in the gallery; success is
                    // already reported before the scan runs.
                    MediaScannerConnection.scanFile(ctx, arrayOf<String>(file.absolutePath), null, null)
                    Log.i("image", "image saved to >>>" + file.absolutePath)
                }).start()
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                // Already on the main thread here, so the callback is invoked directly.
                cb.onError(e)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        }
    }

    companion object {
        val ARG_TRADE_NO = "trade_no"
        val ARG_MADE_ELEC_URL = "made_elec_url"
        val ARG_MADE_PRINT_URL = "made_print_url"


        // save to gallery
        val REQ_PERMISSION_GALLERY = 300
        val REQUIRED_GALLERY_PERMISSIONS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
        )

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param tradeNo the trade number
         * @return A new instance of fragment TakeElecFragment.
         */
        @JvmStatic
        fun newInstance(tradeNo: String) =
            TakeElecFragment().apply {
                // Only the trade number is set, so a fragment from this factory has null URLs and
                // neither shows the waiting dialog nor calls loadImage.
                arguments = Bundle().apply {
                    putString(ARG_TRADE_NO, tradeNo)
                }
            }
    }
}
