/*
 * Hosts the photo workshop screen: it reads the photo and upload details from its arguments, shows
 * the photo, and offers four operation tabs in a pager. It shares an activity-scoped
 * WorkshopViewModel, passing the uploaded photo pair into it on create and calling makePhoto when
 * spec, beauty or cloth change. When workData or bgcolor change, the view loads the
 * markedElecUrls_ entry at the chosen colour's index. On first view it sets a default spec and
 * background colour if none is held, and the save item opens the result screen.
 */
package cn.jalvirel.zjz.ui.stack.work

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.data.WorkConfigProvider
import cn.jalvirel.zjz.model.SpecItem
import cn.jalvirel.zjz.ui.stack.work.operation.OperationBeautyFragment
import cn.jalvirel.zjz.ui.stack.work.operation.OperationBgcolorFragment
import cn.jalvirel.zjz.ui.stack.work.operation.OperationClothFragment
import cn.jalvirel.zjz.ui.stack.work.operation.OperationSpecFragment

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class WorkshopFragment: Fragment() {
    /**
     * Taken from the activity in initViewModel, so it is shared with other fragments of that
     * activity and outlives this fragment.
     */
    lateinit var viewModel: WorkshopViewModel

    private var imageUri: Uri? = null
    private var filepath: String? = null
    private var targetFilepath: String? = null
    private var clearbgImagePath: String? = null
    private var beautyImagePath: String? = null
    private var specKey: String? = null
    private var specDetail: SpecItem? = null
    private lateinit var uploadedPhotoKey: String
    private lateinit var uploadedPhotoUrl: String

    var workshopImageView: ImageView? = null

    /**
     * Argument keys for this fragment's bundle; onCreate reads each one.
     */
    companion object {
        var ARG_IMAGE_URI = "image_uri"
        val ARG_FILEPATH = "filepath"
        val ARG_SPEC_KEY = "spec_key"
        var ARG_UPLOADED_PHOTO_KEY = "uploaded_photo_key"
        var ARG_UPLOADED_PHOTO_URL = "uploaded_photo_url"

    }

    val TAG = Companion.javaClass.name

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key leaves its field as is; the spec key is taken only when its value is
        // non-null, while the others need just the key to be present.
        arguments?.let {
            val bundle = it
            if (bundle.containsKey(ARG_IMAGE_URI)) {
                imageUri = Uri.parse(it.getString(ARG_IMAGE_URI))
            }
            if (bundle.containsKey(ARG_FILEPATH)) {
               filepath = it.getString(ARG_FILEPATH)
            }
            if (bundle.getString(ARG_SPEC_KEY) != null) {
                specKey = it.getString(ARG_SPEC_KEY)
            }
            // Both uploaded-photo values must be supplied: if a key is absent its lateinit field
            // stays unset and building the Pair below throws, and a key mapped to null throws at
            // the non-null assertion.
            if (bundle.containsKey(ARG_UPLOADED_PHOTO_KEY)) {
                uploadedPhotoKey = it.getString(ARG_UPLOADED_PHOTO_KEY)!!
            }
            if (bundle.containsKey(ARG_UPLOADED_PHOTO_URL)) {
                uploadedPhotoUrl = it.getString(ARG_UPLOADED_PHOTO_URL)!!
            }
        }
        // The view model must exist before its uploadedPhoto value is set, so initViewModel runs
        // first.
        initViewModel()
        viewModel.uploadedPhoto.value = Pair(uploadedPhotoKey, uploadedPhotoUrl)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflates through the activity's inflater rather than the one passed in; on a
        // MenuBuilder, icons of overflow items are shown too.
        requireActivity().menuInflater.inflate(R.menu.workshop_menu, menu)
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_workshop_save) {
            val bundle = Bundle()
            // The work id is whatever the view model holds at the moment and may be null if none
            // has been set.
            bundle.putString(WorkResultFragment.ARG_WORK_ID, viewModel.workId.value)
            findNavController().navigate(R.id.navigation_result, bundle)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_workshop, container, false)
        val tabLayout = view.findViewById<TabLayout>(R.id.operation_tab)
        val viewPager = view.findViewById<ViewPager2>(R.id.operation_panel)
        workshopImageView = view.findViewById<ImageView>(R.id.workshop_image)

        val tabTexts = arrayOf(
            R.string.oper_tab_spec,
            R.string.oper_tab_bgcolor,
            R.string.oper_tab_beauty,
            R.string.oper_tab_cloth,
        )

        // Same order as tabTexts: a position indexes both arrays, so the two must keep the same
        // length.
        val tabFragments = arrayOf<() -> Fragment>(
            { OperationSpecFragment.newInstance() },
            { OperationBgcolorFragment.newInstance() },
            { OperationBeautyFragment.newInstance() },
            { OperationClothFragment.newInstance() },
        )

        // Swiping is off, so pages change only when a tab is tapped.
        viewPager.isUserInputEnabled = false

        viewPager.setPageTransformer(null)

        viewPager.adapter = object : FragmentStateAdapter(this@WorkshopFragment) {
            override fun getItemCount(): Int = tabTexts.size
            // Builds a new instance each time the pager asks for a position.
            override fun createFragment(position: Int): Fragment {
                return tabFragments[position]()
            }
        }

        // With autoRefresh and smoothScroll both false, tabs are built once at attach and a tap
        // jumps straight to its page.
        TabLayoutMediator(tabLayout, viewPager, false, false) { tab, position ->
            tab.text = resources.getString(tabTexts[position])
        }.attach()

        // Shows the photo from the arguments until a made photo is loaded over it.
        workshopImageView!!.setImageURI(imageUri)

        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The two image observers follow the view, so a new view (as after going back) shows the
        // made photo again.
        viewModel.bgcolor.observe(viewLifecycleOwner, { value ->
            Picasso.get()
                .load(viewModel.workData.value?.markedElecUrls_?.get(value.index))
                .into(workshopImageView)
        })

        viewModel.workData.observe(viewLifecycleOwner, { value ->
            viewModel.bgcolorValue()?.also {
                val index = it.index
                Picasso.get()
                    .load(viewModel.workData.value?.markedElecUrls_?.get(index))
                    .into(workshopImageView,  object: Callback {
                        override fun onSuccess() {
                            viewModel.loading.value = false
                        }

                        override fun onError(e: Exception?) {
                            viewModel.loading.value = false
                            viewModel.toast.value = "\u56fe\u7247\u4e0b\u8f7d\u5931\u8d25\uff01"
                        }
                    })
            }
        })

        // Defaults apply only when the shared view model holds no spec or colour yet, so earlier
        // choices are kept.
        if (viewModel.specValue() == null) {
            if (specKey == null) {
                // With no spec key argument, key "1" is used; a key missing from specsKv sets no
                // spec.
                specKey = "1"
            }
            WorkConfigProvider.instance(requireContext()).specsKv()[specKey!!]?.also {
                viewModel.setSpec(it)
            }
        }
        if (viewModel.bgcolorValue() == null) {
            // Takes the first configured colour, so bgcolors must not be empty.
            viewModel.setBgcolor(WorkConfigProvider.instance(requireContext()).bgcolors().get(0))
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(requireActivity()).get(WorkshopViewModel::class.java)

        // Empties the existing WorkData in place; the LiveData value is not replaced, so its
        // observers are not notified by this.
        viewModel.workData.value?.also {
            it.clear()
        }

        // This fragment is the lifecycle owner, so these observers go with it, and a choice
        // already made is not made again when it comes back from the back stack.
        viewModel.spec.observe(this, {
            // On a new instance of this fragment, a value the view model already holds is
            // delivered once the fragment starts, which calls makePhoto again.
            viewModel.makePhoto()
        })

        viewModel.beauty.observe(this, {
            viewModel.makePhoto()
        })

        viewModel.cloth.observe(this, {
            viewModel.makePhoto()
        })
    }

}
