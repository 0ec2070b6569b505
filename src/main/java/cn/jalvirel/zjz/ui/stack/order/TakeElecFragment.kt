/*
 * Shows the finished electronic photo of the current order and saves it to the device gallery. It
 * shares the activity-scoped OrderViewModel with PaymentFragment. While its view exists it
 * observes orderItem and either loads made_elec_url into the image view with Picasso or, while
 * that URL is null, calls takePhoto on the model. Saving needs storage permission and downloads
 * the same URL again into a custom Picasso Target. That target writes a PNG under the public
 * Pictures directory on a worker thread and reports the result through a Callback on the UI
 * thread.
 */
package cn.jalvirel.zjz.ui.stack.order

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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.ui.main.home.HomeFragment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class TakeElecFragment : Fragment() {


    lateinit var viewModel: OrderViewModel
    val TAG = "javaClass"

    /**
     * Picasso holds its target only weakly, so the save's target is kept here while it loads.
     */
    private var saveTarget: com.squareup.picasso.Target? = null

    companion object {
        val ARG_TRADE_NO = "trade_no"

        val ARG_MADE_ELEC_URL = "made_elec_url"
        val ARG_MADE_PRINT_URL = "made_print_url"

        /**
         * Only the trade number is set here; the made URLs are not put in these arguments.
         */
        @JvmStatic
        fun newInstance(tradeNo: String) =
            TakeElecFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TRADE_NO, tradeNo)
                }
            }

        // 图片保存需要的权限
        val REQ_PERMISSION_GALLERY = 300
        /**
         * Asked for with request code REQ_PERMISSION_GALLERY when a save is tapped without them.
         */
        val REQUIRED_GALLERY_PERMISSIONS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(OrderViewModel::class.java)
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

        // 完成
        val btnFinish = requireView().findViewById<MaterialButton>(R.id.take_finish_btn)
        btnFinish.setOnClickListener {
            // Ends the whole hosting activity, not only this page.
            requireActivity().finish()
        }

        // 保存到相册
        val btnSaveToGallery = requireView().findViewById<MaterialButton>(R.id.take_save_btn)
        btnSaveToGallery.setOnClickListener {
            saveImage()
        }

        // Runs again on every change of orderItem, so an update that sets made_elec_url switches
        // from calling takePhoto to loading the image.
        viewModel.orderItem.observe(viewLifecycleOwner, Observer<OrderItem> {

            if (viewModel.orderItem.value?.made_elec_url != null) {
                loadImage()
            } else {
                viewModel.takePhoto()
            }

        })

    }

    private fun loadImage() {
        // Both Picasso callbacks clear the flag, so the loading state ends whether the download
        // succeeds or fails.
        viewModel.loading.value = true
        Picasso.get()
            .load(viewModel.orderItem.value?.made_elec_url )
            .into(requireView().findViewById<ImageView>(R.id.made_photo_image), object : com.squareup.picasso.Callback {
                override fun onSuccess() {
                    viewModel.loading.value = false
                }

                override fun onError(e: java.lang.Exception?) {
                    viewModel.loading.value = false
                }
            })
    }

    private fun saveImage() {

        // Unless every permission is granted, the tap only asks for them and nothing is saved on
        // this tap.
        if (galleryAllPermissionsGranted()) {
            // 权限已经获取
            Picasso.get()
                .load(viewModel.orderItem.value?.made_elec_url)
                .into(picassoImageTarget(object : com.squareup.picasso.Callback {
                    override fun onSuccess() {
                        Toast.makeText(requireContext(), "保存成功，请在相册中查看！", Toast.LENGTH_LONG).show()
                    }

                    override fun onError(e: java.lang.Exception?) {
                        Toast.makeText(
                            requireContext(),
                            "保存失败：${e?.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                })
                )

        } else {
            requestPermissions(
                REQUIRED_GALLERY_PERMISSIONS,
                REQ_PERMISSION_GALLERY
            )
        }
    }

    /**
     * all() checks each permission in the list and is true for an empty list.
     */
    private fun galleryAllPermissionsGranted() : Boolean = HomeFragment.REQUIRED_GALLERY_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
    }

    // 图片保存时， 将远程下载的图片在本地解析保存成png 格式
    private fun picassoImageTarget(cb: com.squareup.picasso.Callback): com.squareup.picasso.Target {
        Log.d("picassoImageTarget", " picassoImageTarget")
        // Named from the current time in milliseconds, so saves made at different milliseconds get
        // distinct files.
        val imageName = String.format("zjz_%d.png", System.currentTimeMillis())
        val directory: File = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        // Taken now: the save thread may end after this page is gone.
        val context = requireContext().applicationContext
        // Each call replaces saveTarget, so only the most recent save keeps its target referenced.
        return object : com.squareup.picasso.Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                // Picasso calls onBitmapLoaded on the main thread, so compressing and writing run
                // on a new thread to keep file work off it.
                val t = Thread (Runnable {
                    val file = File(directory, imageName)
                    var outputStream: FileOutputStream? = null
                    var error: IOException? = null
                    try {
                        // Creates or truncates the file; if it cannot be opened for writing, the
                        // FileNotFoundException is an IOException and ends up in error.
                        outputStream = FileOutputStream(file)
                        // PNG is lossless, so the quality value of 100 has no effect. A failed
                        // write makes compress return false.
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) throw IOException("写入失败")
                    } catch (e: IOException) {
                        e.printStackTrace()
                        error = e
                    } finally {
                        // Closing in finally releases the stream on success and failure alike; a
                        // close error is only logged and does not change error.
                        try {
                            outputStream?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    // Toasts must be shown from the UI thread, and only while this page is shown;
                    // a failed write reaches onError.
                    activity?.runOnUiThread {
                        if (isAdded) { if (error == null) cb.onSuccess() else cb.onError(error) }
                    }
                    // Indexes the path so gallery apps can list the picture.
                    MediaScannerConnection.scanFile(
                        context, arrayOf(
                            file.absolutePath
                        ), null, null
                    )
                    Log.i("image", "image saved to >>>" + file.absolutePath)
                })

                t.start()
            }

            // Download or decode failures reach the caller's onError, which shows the exception
            // message, while this page is shown.
            override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
                if (isAdded) cb.onError(e)
            }

            /**
             * No placeholder is shown while the save loads.
             */
            override fun onPrepareLoad(obj: Drawable?) {
            }
        }.also { saveTarget = it }
    }

}
