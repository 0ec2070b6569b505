/*
 * Lets the user choose a photo spec, background colour, beauty settings and clothing for an
 * already uploaded photo, asks the server to render it, and shows the result. onCreate reads the
 * launch arguments and hooks observers onto a view model taken from the activity. onCreateView
 * builds four operation tabs and shows the local image, and onViewCreated fills in a default spec
 * and background, which makePhoto needs before it sends anything. Spec, beauty and cloth changes
 * go through makePhoto, which stores the returned URLs in WorkData. A background change only loads
 * one of those stored URLs. The save menu passes workId to the result screen.
 */
package com.garsalin.zjz_android.ui.stack.workshop

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.squareup.picasso.Picasso
import com.garsalin.zjz_android.R
import com.garsalin.zjz_android.data.WorkConfigProvider
import com.garsalin.zjz_android.data.WorkData
import com.garsalin.zjz_android.model.BeautyItem
import com.garsalin.zjz_android.model.BgcolorItem
import com.garsalin.zjz_android.model.ClothItem
import com.garsalin.zjz_android.model.SpecItem
import com.garsalin.zjz_android.network.RpcResp
import com.garsalin.zjz_android.network.ZjzHttpApi
import com.garsalin.zjz_android.network.ZjzHttpApi.MakePhotoResp
import com.garsalin.zjz_android.network.ZjzNetworkClient
import com.garsalin.zjz_android.ui.stack.result.ResultFragment
import com.garsalin.zjz_android.ui.stack.workshop.operation.OperationBeautyFragment
import com.garsalin.zjz_android.ui.stack.workshop.operation.OperationBgcolorFragment
import com.garsalin.zjz_android.ui.stack.workshop.operation.OperationClothFragment
import com.garsalin.zjz_android.ui.stack.workshop.operation.OperationSpecFragment
import com.garsalin.zjz_android.util.WaitingDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WorkshopFragment : Fragment() {
    /**
     * Tag for the response and failure logs written in makePhoto.
     */
    val TAG = WorkshopFragment.javaClass.name

    /**
     * Parsed from the arguments and shown in the image view until the first server image replaces
     * it.
     */
    private var imageUri: Uri? = null
    /**
     * Null until a makePhoto response with code 200 sets it; the save action forwards whatever
     * value it holds, null included.
     */
    internal var workId:String? = null
    private var clearbgImagePath: String? = null
    private var beautyImagePath: String? = null
    private var filepath: String? = null
    /**
     * Comes from the arguments; if absent, onViewCreated uses "1" as the lookup key into the
     * configured specs.
     */
    private var specKey: String? = null
    private var specDetail: SpecItem? = null
    private var targetFilepath: String? = null

    /**
     * makePhoto reads both values, so the arguments must carry both keys before the first request;
     * reading an unset lateinit throws.
     */
    private lateinit var uploadedPhotoKey:String
    private lateinit var uploadedPhotoUrl:String

    /**
     * Comes from the activity's ViewModelStore, so it outlives this fragment and is shared with
     * anything using the same owner.
     */
    internal lateinit var viewModel: WorkshopViewModel
    internal var workshopImageView:ImageView? = null
    /**
     * Shown for the length of a request; the response, failure and image-load callbacks dismiss
     * it.
     */
    internal var waitingDialog: WaitingDialog = WaitingDialog()

    /**
     * Bundle keys for the arguments read in onCreate.
     */
    companion object {
        var ARG_IMAGE_URI = "image_uri"
        val ARG_FILEPATH = "filepath"
        val ARG_SPEC_KEY = "spec_key"

        var ARG_UPLOADED_PHOTO_KEY = "uploaded_photo_key"
        var ARG_UPLOADED_PHOTO_URL = "uploaded_photo_url"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(ARG_IMAGE_URI)) {
                imageUri = Uri.parse(it.getString(ARG_IMAGE_URI))
            }
            if (it.containsKey(ARG_FILEPATH)) {
                filepath = it.getString(ARG_FILEPATH)
            }
            // A missing or null value leaves specKey unchanged.
            it.getString(ARG_SPEC_KEY)?.let { specKey = it }
            if (it.containsKey(ARG_UPLOADED_PHOTO_KEY)) {
                // A present key with a null value makes the !! throw.
                uploadedPhotoKey = it.getString(ARG_UPLOADED_PHOTO_KEY)!!
            }
            if (it.containsKey(ARG_UPLOADED_PHOTO_URL)) {
                uploadedPhotoUrl = it.getString(ARG_UPLOADED_PHOTO_URL)!!
            }
        }
        // Observers are registered here, before any view exists, and use the fragment itself as
        // lifecycle owner.
        initViewModel()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflates through the activity's inflater; on a MenuBuilder, optional icons are made
        // visible so the overflow items show their icons.
        requireActivity().menuInflater.inflate(R.menu.workshop_menu, menu)
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Save navigates even if no photo has been made yet, in which case workId is null; the result
     * of super is always returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        if (id == R.id.menu_workshop_save) {
            val bundle = Bundle()
            bundle.putString(ResultFragment.ARG_WORK_ID, workId)
            findNavController().navigate(R.id.navigation_result, bundle)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val layout = inflater.inflate(R.layout.fragment_workshop, container, false)

        val operation_tab = layout.findViewById<TabLayout>(R.id.operation_tab)
        val operation_panel = layout.findViewById<ViewPager2>(R.id.operation_panel)
        workshopImageView = layout.findViewById<ImageView>(R.id.workshop_image)

        /* 初始化底部工具面板 */
        val tabTitles = arrayOf(
            R.string.oper_tab_spec, R.string.oper_tab_bgcolor, R.string.oper_tab_beauty, R.string.oper_tab_cloth
        )
        // One instance per page, built on each onCreateView call; the order must match tabTitles
        // because both are indexed by the page position.
        val mediaFragments = arrayOf<Fragment>(
            OperationSpecFragment.newInstance(),
            OperationBgcolorFragment.newInstance(),
            OperationBeautyFragment.newInstance(),
            OperationClothFragment.newInstance()
        )
        // page不允许滑动
        operation_panel.setUserInputEnabled(false)
        // The panel has swiping turned off and no page transformer, so pages change only through
        // the tabs.
        operation_panel.setPageTransformer(null)
        // The adapter belongs to this fragment, so the operation pages are its child fragments.
        operation_panel.setAdapter(object : FragmentStateAdapter(this@WorkshopFragment) {
            override fun getItemCount(): Int {
                return tabTitles.size
            }

            override fun createFragment(position: Int): Fragment {
                return mediaFragments[position]
            }
        })
        // The two false flags turn off auto-refresh and smooth scrolling; each tab title comes
        // from tabTitles at the same position.
        TabLayoutMediator(operation_tab, operation_panel, false, false,
            TabLayoutMediator.TabConfigurationStrategy { tab, position -> tab.setText(resources.getString(tabTitles[position])) }).attach()

        // Shows the local image; a null imageUri clears the view.
        workshopImageView!!.setImageURI(imageUri)

        // Inform the system that the fragment has menu items.
        setHasOptionsMenu(true)

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 添加默认规格
        if (viewModel.specValue() == null) {
            // With no spec argument the key becomes "1"; if specsKv has no such entry, no spec is
            // set and makePhoto returns early.
            specKey = specKey ?: "1"
            val spec = WorkConfigProvider.instance(requireContext()).specsKv().get(specKey!!)
            spec?.let { viewModel.setSpec(it) }
        }

        // 添加默认背景
        if (viewModel.bgcolorValue() == null) {
            // Takes the first configured colour; an empty list makes the index throw.
            val bgcolor = WorkConfigProvider.instance(requireContext()).bgcolors()[0]
            viewModel.setBgcolor(bgcolor)
        }
    }

    private fun initViewModel() {
        // Get ViewModel
        viewModel = ViewModelProvider(requireActivity() as ViewModelStoreOwner)[WorkshopViewModel::class.java]

        /* 准备选项数据 */
        WorkData.clear()

        /* 准备选项数据监听器 */
        // 规格
        viewModel.spec.observe(this,
                object : Observer<SpecItem> {
                    // A new spec needs a new server render.
                    override fun onChanged(specItem: SpecItem) {
                        makePhoto()
                    }
                })
        viewModel.bgcolor.observe(this, object : Observer<BgcolorItem> {
            override fun onChanged(bgcolorItem: BgcolorItem) {
                // Reuses the stored URLs instead of a new request: colour index 2 loads the third
                // entry of the list saved by the last successful response.
                Picasso.get().load(WorkData.getMarkedElecUrls_()?.get(bgcolorItem.index)).into(workshopImageView)
            }
        })
        // 美颜
        viewModel.beauty.observe(this, object : Observer<BeautyItem> {
            override fun onChanged(beautyItem: BeautyItem) {
                makePhoto()
            }
        })
        // 衣服
        viewModel.cloth.observe(this, object : Observer<ClothItem> {
            override fun onChanged(clothItem: ClothItem) {
                makePhoto()
            }
        })
    }

    /**
     * Single-flight guard. A change that arrives while a request is running is dropped, not
     * queued; it is sent only when a later change triggers makePhoto again.
     */
    var loading = false
    fun makePhoto() {
        if (loading) return
        // Both spec and background must be set, which is what the defaults in onViewCreated
        // provide.
        if (viewModel.specValue() == null) return
        if (viewModel.bgcolorValue() == null) return
        loading = true

        val context = requireContext()
        val client = ZjzNetworkClient.instance(context)
        val api = client.create(ZjzHttpApi::class.java)
        val req = hashMapOf<String, Any?>()
        req.put("specKey", viewModel.specValue()?.key!!)
        // Uses spec_id, else the first of spec_ids; if both are missing the !! throws.
        req.put("specId", viewModel.specValue()?.spec_id ?: viewModel.specValue()?.spec_ids?.get(0)!!)
        // Sends every configured colour rather than the selected one; this is why a background
        // change can be served by indexing the stored list.
        req.put("bg_colors", WorkConfigProvider.instance(getContext()).bgcolors())

        // Only positive values are sent. For example, largeEye 3, smallMouth 0 and whiteSkin 2
        // give {leyelarge:3, reyelarge:3, skinwhite:2}; if all are zero, no "beauty" entry is
        // added.
        val beauty_obj = HashMap<String?, Any?>()
        if (viewModel.beautyValue() != null) {
            viewModel.beautyValue()!!.let {
                if (it.largeEye > 0) {
                    beauty_obj.put("leyelarge", it.largeEye)
                    beauty_obj.put("reyelarge", it.largeEye)
                }
                if (it.smallMouth > 0) {
                    beauty_obj.put("mouthlarge", it.smallMouth)
                }
                if (it.whiteSkin > 0) {
                    beauty_obj.put("skinwhite", it.whiteSkin)
                }
            }
        }
        if (beauty_obj.size > 0) req.put("beauty", beauty_obj)

        if (viewModel.clothValue() != null) viewModel.clothValue()!!.let {
            req.put("cloth", it.res_name)
        }

        req.put("uploaded_photo_key", uploadedPhotoKey)
        req.put("uploaded_photo_url", uploadedPhotoUrl)

        // The timestamp gives each show call a distinct tag.
        waitingDialog.show(parentFragmentManager, ""+System.currentTimeMillis())
        val call = api.makePhoto(req)
        call.enqueue(object : Callback<RpcResp<MakePhotoResp?>?> {
            override fun onResponse(call: Call<RpcResp<MakePhotoResp?>?>, response: Response<RpcResp<MakePhotoResp?>?>) {
                val resp: RpcResp<MakePhotoResp?>? = response.body()
                Log.i(TAG, "" + resp)
                // Success means a body with code 200. Any other code, or a null body, shows the
                // server message while the fragment is attached, and confirming it closes the
                // whole activity.
                if (resp?.code == 200) {
                    val data = resp?.data
                    // The three URL lists and workId replace the previous results, so later
                    // background changes and the save action use this render.
                    WorkData.setMarkedElecUrls(data?.marked_elec_urls)
                    WorkData.setMarkedPrintUrls(data?.marked_print_urls)
                    WorkData.setMarkedElecUrls_(data?.marked_elec_urls_)
                    workId = data?.work_id

                    // Loads the image for the colour selected now. The dialog and the loading flag
                    // are released only once Picasso finishes, so no new request starts while the
                    // image is still loading.
                    viewModel.bgcolorValue()?.let {
                        val index = it.index
                        Picasso.get().load(WorkData.getMarkedElecUrls_()?.get(index))
                            .into(workshopImageView, object : com.squareup.picasso.Callback {
                                override fun onSuccess() {
                                    waitingDialog.dismiss()
                                    loading = false
                                }

                                override fun onError(e: java.lang.Exception?) {
                                    waitingDialog.dismiss()
                                    loading = false
                                    // Checked before requireContext, which throws once the
                                    // fragment is detached; the flag and dialog are reset first so
                                    // the guard still clears.
                                    if (!isAdded) return
                                    Toast.makeText(requireContext(), "图片下载失败！", Toast.LENGTH_LONG).show()
                                }
                            })
                    }
                } else {
                    waitingDialog.dismiss()
                    loading = false
                    if (!isAdded) return
                    AlertDialog.Builder(requireContext())
                        .setTitle("制作失败")
                        .setMessage(resp?.message)
                        .setPositiveButton("确定",
                            object: DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    // Closes the hosting activity, and the zero transition ids
                                    // suppress its exit animation.
                                    requireActivity().finish()
                                    requireActivity().overridePendingTransition(0, 0)
                                }
                            })
                        .create()
                        .show()
                }
            }

            // Runs when the request failed before any response arrived; it logs, clears the guard,
            // and shows the throwable's message if still attached.
            override fun onFailure(call: Call<RpcResp<MakePhotoResp?>?>, throwable: Throwable) {
                Log.e(TAG, throwable.message ?: "unknown")
                throwable.printStackTrace()
                waitingDialog.dismiss()
                loading = false
                if (!isAdded) return
                Toast.makeText(requireContext(), throwable.message, Toast.LENGTH_LONG).show()
            }
        })
    }
}
