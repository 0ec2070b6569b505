/*
 * A home screen that shows a grid of popular specs and routes the user into spec selection,
 * gallery picking or camera capture. A spec picked in SpecActivity returns through
 * specActivityLauncher, which stores specKey and opens the gallery or camera the result names.
 * Both paths check permissions first, and when permission is missing they resume in
 * onRequestPermissionsResult. The chosen image arrives in onActivityResult, is uploaded through
 * Wuxi.upload behind a waiting dialog, and the upload result together with specKey is handed to
 * WorkStackActivity at the workshop destination. imageUri and specKey are fields shared between
 * the launching calls and these later callbacks.
 */
package cn.jalvirel.zjz.ui.main.home

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.adapter.HotAdapter
import cn.jalvirel.zjz.data.WorkConfigProvider
import cn.jalvirel.zjz.network.Wuxi
import cn.jalvirel.zjz.ui.BaseActivity
import cn.jalvirel.zjz.ui.spec.SpecActivity
import cn.jalvirel.zjz.ui.stack.work.WorkStackActivity
import cn.jalvirel.zjz.ui.stack.work.WorkshopFragment
import cn.jalvirel.zjz.util.UriResolver
import cn.jalvirel.zjz.util.WaitingDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class HomeFragment : Fragment() {

    /**
     * Holds an absolute file path, not a URI: the temp file the system camera writes into. It is
     * set before the camera is launched and read in onActivityResult when the result intent
     * carries no data URI.
     */
    private var imageUri: String? = null
    /**
     * Set only by a successful SpecActivity result and added to the workshop bundle only when
     * non-null. Opening the gallery or camera straight from the FABs keeps whatever value an
     * earlier result left here.
     */
    private var specKey: String? = null

    private val waitingDialog = WaitingDialog()

    /**
     * Registered in a property initializer so registration happens while the fragment is being
     * created, as the Activity Result API requires before the fragment starts. On RESULT_OK the
     * image-source extra picks the next step; any other value or a missing extra only updates
     * specKey.
     */
    val specActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val code = result.resultCode
            val data = result.data
            if (code == RESULT_OK) {
                specKey = data?.getStringExtra(SpecActivity.ARG_SPEC_KEY)
                when (data?.getStringExtra(SpecActivity.ARG_IMAGE_SRC)) {
                    "gallery" -> {
                        openGallery()
                    }
                    "camera" -> {
                        openCamera()
                    }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_home, container, false)

        val grid = root.findViewById<GridView>(R.id.hot_grid)
        val specsHot = WorkConfigProvider.instance(requireContext()).specsHot()
        // The adapter receives this fragment as well as the context and the hot spec list.
        grid.adapter = HotAdapter(requireContext(), specsHot, this)

        setHasOptionsMenu(true)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FloatingActionButton>(R.id.fab_gallery).setOnClickListener {
            openGallery()
        }
        requireView().findViewById<FloatingActionButton>(R.id.fab_camera).setOnClickListener {
            openCamera()
        }

        // Each card passes a fixed spec key to SpecActivity and no search term.
        requireView().findViewById<CardView>(R.id.left_spec).setOnClickListener {
            openSpec("1", null)
        }
        requireView().findViewById<CardView>(R.id.right1_spec).setOnClickListener {
            openSpec("10", null)
        }
        requireView().findViewById<CardView>(R.id.right2_spec).setOnClickListener {
            openSpec("391", null)
        }

        // Opens SpecActivity with a preset search term and no spec key.
        requireView().findViewById<MaterialButton>(R.id.home_spec_search_btn).setOnClickListener {
            openSpec(null, "上海")
        }
        requireView().findViewById<MaterialButton>(R.id.home_specs_btn).setOnClickListener {
            openSpec(null, null)
        }
    }

    /**
     * Each extra is added only when its argument is non-null, so openSpec(null, null) opens
     * SpecActivity with neither. The result is handled by specActivityLauncher's callback, not by
     * onActivityResult.
     */
    fun openSpec(specKey: String?, search: String?) {
        val intent = Intent(requireContext(), SpecActivity::class.java)
        specKey?.apply { intent.putExtra(SpecActivity.ARG_SPEC_KEY, specKey) }
        search?.apply { intent.putExtra(SpecActivity.ARG_SPEC_SEARCH, search) }
        specActivityLauncher.launch(intent)
    }

    /**
     * The navigation id and graph extras are written after the caller's bundle, so they replace
     * any same-named keys in it. overridePendingTransition(0, 0) suppresses the activity switch
     * animation.
     */
    private fun openStack(navigationId: Int, bundle: Bundle?) {
        val intent = Intent(requireContext(), WorkStackActivity::class.java)
        bundle?.apply { intent.putExtras(bundle) }
        intent.putExtra(BaseActivity.ARG_NAVIGATION_ID, navigationId)
        intent.putExtra(BaseActivity.ARG_NAVIGATION_GRAPH, R.navigation.work_stack_navigation)
        startActivity(intent)
        requireActivity().overridePendingTransition(0, 0)
    }

    /** Checks if all permissions needed for the gallery are granted */
    private fun galleryAllPermissionsGranted() = REQUIRED_GALLERY_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
    }

    /** Checks if all permissions needed for the camera are granted */
    private fun cameraAllPermissionsGranted() = REQUIRED_CAMERA_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Uses the request-code startActivityForResult, so the picked image is delivered to
     * onActivityResult under REQ_PICK_GALLERY.
     */
    private fun pickGallery(){
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        this.startActivityForResult(intent, REQ_PICK_GALLERY)
        requireActivity().overridePendingTransition(0, 0)
    }

    private fun pickCameraBySystem() {
        dispatchTakePictureIntent()
    }

    /**
     * Nothing is launched, and no message is shown, when no app can handle the capture intent or
     * the temp file cannot be created.
     */
    private fun dispatchTakePictureIntent() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            takePictureIntent.resolveActivity(requireContext().packageManager)?.also {
                // Create the File where the photo should go
                val photoFile: File? = try {
                    createImageFile()
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    null
                }
                // Continue only if the File was successfully created
                photoFile?.also {
                    // Stored before launching because the camera writes to the file given in
                    // EXTRA_OUTPUT and may return no URI of its own.
                    imageUri = photoFile.absolutePath
                    // The authority string must match the FileProvider declared in the app
                    // manifest, or getUriForFile throws.
                    val photoURI: Uri = FileProvider.getUriForFile(
                            requireContext(),
                            "cn.jalvirel.zjz.fileprovider",
                            it
                    )

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, REQ_PICK_CAMERA_BY_SYSTEM)
                }
            }
        }
    }

    /**
     * Produces names like JPEG_<yyyyMMdd_HHmmss>_<generated>.jpg; createTempFile inserts a
     * generated string between prefix and suffix, so two captures in the same second still get
     * distinct files. The !! throws when getExternalFilesDir returns null, and that is not an
     * IOException.
     */
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile(
                "JPEG_${timeStamp}_", /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        )
    }

    /**
     * Inserts a MediaStore image row with only a title like zjz_yyyy_MM_dd_HH_mm_ss_SSS and
     * returns its content URI, or null when the insert fails.
     */
    fun getPhotoFileUri(): Uri? {
        val photoFileName = "zjz_" + SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(Date())

        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, photoFileName)
        return requireContext().contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            values
        )
    }

    /**
     * Builds a path inside the app's external pictures directory, creating the directory if it is
     * missing. A failure to create it is only logged; the File is returned anyway and the file
     * itself is never created here.
     */
    fun getPhotoFileUri(fileName: String): File {
        val mediaStorageDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
            Log.d(this.logTag, "failed to create directory")
        }
        return File(mediaStorageDir.path + File.separator + fileName)
    }

    /**
     * Checks every required permission again rather than reading grantResults, so any one denial
     * shows the toast. Other request codes are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if(requestCode == REQ_PERMISSION_CAMERA) {
            if (cameraAllPermissionsGranted()) {
                pickCameraBySystem()
            } else {
                Toast.makeText(requireContext(), "未授权！无法使用照相机！", Toast.LENGTH_SHORT).show()
            }
        } else if(requestCode == REQ_PERMISSION_GALLERY) {
            if (galleryAllPermissionsGranted()) {
                pickGallery()
            } else {
                Toast.makeText(requireContext(), "未授权！无法使用相册！", Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * Launches the camera at once when permissions are already granted; otherwise
     * onRequestPermissionsResult continues the flow.
     */
    private fun openCamera() {
        if (cameraAllPermissionsGranted()) {
            pickCameraBySystem()
        } else {
            requestPermissions(REQUIRED_CAMERA_PERMISSIONS, REQ_PERMISSION_CAMERA)
        }
    }

    /**
     * Same pattern as openCamera, using the gallery permission set and request code.
     */
    private fun openGallery() {
        if (galleryAllPermissionsGranted()) {
            pickGallery()
        } else {
            requestPermissions(REQUIRED_GALLERY_PERMISSIONS, REQ_PERMISSION_GALLERY)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK
            && (requestCode == REQ_PICK_GALLERY || requestCode == REQ_PICK_CAMERA || requestCode==REQ_PICK_CAMERA_BY_SYSTEM)
        ) {
            // The camera may return an intent without a uri; then the file it wrote to is used
            val fullPath = data?.data?.let { UriResolver.getUriRealPath(requireContext(), it) }

            // Gallery picks resolve their content URI to a file path through UriResolver; when
            // that yields null, the camera temp path in imageUri is used instead.
            var file = File(fullPath ?: imageUri!!)
            Log.i(logTag, "iamge file path : $fullPath")
            // System camera captures are moved into the public DCIM directory. If the rename
            // fails, the upload uses the file at its original path.
            if (requestCode == REQ_PICK_CAMERA_BY_SYSTEM) {
                val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                val newFile = File(directory, file.name)
                if (file.renameTo(newFile)) {
                    file = newFile
                }
                MediaScannerConnection.scanFile(
                    requireContext(),
                    arrayOf(newFile.absolutePath),
                    null,
                    null
                )  // 刷新系统相册
                Log.i(logTag, "system camera saved file: ${newFile.absolutePath}")
            }

            // The dialog is dismissed in the upload callback whatever the outcome; a null map
            // means the upload produced nothing and no navigation happens.
            waitingDialog.show(this.parentFragmentManager, null)
            Wuxi.upload(file.name, file.absolutePath) { map ->
                waitingDialog.dismiss()
                map?.apply {
                    val bundle = Bundle().apply {
                        // For camera captures the result intent usually has no data, so this
                        // stores the text "null". Missing map entries likewise become the string
                        // "null" through toString.
                        putString(WorkshopFragment.ARG_IMAGE_URI, data?.data.toString())
                        specKey?.let { putString(WorkshopFragment.ARG_SPEC_KEY, it) }
                        putString(WorkshopFragment.ARG_UPLOADED_PHOTO_KEY, map["key"].toString())
                        putString(WorkshopFragment.ARG_UPLOADED_PHOTO_URL, map["origin_pic_url"].toString())
                    }
                    openStack(R.id.navigation_workshop, bundle)
                }
            }
        } else if(resultCode == RESULT_OK) {
            if(REQ_OPEN_SPEC == requestCode) {
                // 暂无处理
            }
        }
    }

    /**
     * Request codes are distinct so onActivityResult and onRequestPermissionsResult can tell the
     * flows apart.
     */
    companion object {
        val TAG: String = javaClass.name

        val REQ_PERMISSION_GALLERY = 100
        val REQ_PERMISSION_CAMERA = 200
        val REQ_PICK_GALLERY = 300
        val REQ_PICK_CAMERA = 400
        val REQ_PICK_CAMERA_BY_SYSTEM = 500

        val REQ_OPEN_SPEC = 600

        val REQUIRED_GALLERY_PERMISSIONS =
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )

        /**
         * The camera set is the gallery set plus CAMERA, and every entry must be granted.
         */
        val REQUIRED_CAMERA_PERMISSIONS =
                arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )

    }

    /**
     * A fixed tag string used by the Log calls in this fragment.
     */
    private val logTag = "javaClass"
}

/**
 * Begins a transaction on the receiver, runs the lambda with that transaction as receiver, then
 * commits it. commit schedules the changes rather than applying them at once. If the lambda
 * throws, commit is never reached.
 */
inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
    val transaction = beginTransaction()

    transaction.func()

    transaction.commit()
}
