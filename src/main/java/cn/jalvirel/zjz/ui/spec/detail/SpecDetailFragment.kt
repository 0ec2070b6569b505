/*
 * Shows one spec's details and lets the user pick an image source for it. onCreate loads the
 * SpecItem for the key argument, along with the background colour list, from WorkConfigProvider.
 * onCreateView then draws one swatch per colour, sets up a four-image swiper with dot-like tabs
 * and sets the action bar title. onViewCreated fills in the size, pixel and dpi texts and wires
 * two buttons. Each button puts the spec key plus "gallery" or "camera" into a RESULT_OK intent
 * and finishes the host activity. onCreate must run before onCreateView because bgcolors is
 * lateinit.
 */
package cn.jalvirel.zjz.ui.spec.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.data.WorkConfigProvider
import cn.jalvirel.zjz.model.BgcolorItem
import cn.jalvirel.zjz.model.SpecItem
import cn.jalvirel.zjz.ui.spec.SpecActivity
import cn.jalvirel.zjz.util.BgcolorShape
import cn.jalvirel.zjz.util.ResourceHelper
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class SpecDetailFragment : Fragment() {

    companion object {
        /**
         * SpecActivity reads this same key when it passes a spec key as this fragment's start
         * argument.
         */
        val ARG_SPEC = "spec"

        @JvmStatic
        fun newInstance(specKey: String): SpecDetailFragment {
            val fragment = SpecDetailFragment()
            val args = Bundle()
            args.putString(ARG_SPEC, specKey)
            fragment.arguments = args
            return fragment
        }
    }

    private var spec: String? = null
    private var specDetail: SpecItem? = null
    private lateinit var bgcolors: List<BgcolorItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            spec = it.getString(ARG_SPEC)
            // spec!! throws if the arguments bundle exists but lacks ARG_SPEC, and specDetail
            // stays null when there are no arguments at all.
            specDetail = WorkConfigProvider.instance(requireContext()).specDetail(spec!!)
        }
        // This assignment must happen before onCreateView, whose swatch loop reads bgcolors.
        bgcolors = WorkConfigProvider.instance(requireContext()).bgcolors()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_spec_detail, container, false)

        val viewPager = view.findViewById<ViewPager2>(R.id.spec_detail_viewpager)

        val tabLayout = view.findViewById<TabLayout>(R.id.spec_detail_tablayout)
        // Each colour gets a 32x48 swatch with a 4 margin, all in raw pixels rather than dp, and
        // an empty list adds no swatches.
        for (bg in bgcolors) {
            val v = View(requireContext())
            val p = LinearLayout.LayoutParams(32, 48)
            p.setMargins(4, 4, 4, 4)
            v.layoutParams = p
            // The swatch is styled from the item's start_color and enc_color.
            BgcolorShape.customBgcolor(v, bg.start_color, bg.enc_color)
            view.findViewById<LinearLayout>(R.id.spec_detail_bgcolors).addView(v)
        }


        // The swiper images are fixed drawables and do not depend on the spec shown.
        val images = arrayOf(
            R.drawable.spec_swiper_1,
            R.drawable.spec_swiper_2,
            R.drawable.spec_swiper_3,
            R.drawable.spec_swiper_4
        )
        viewPager.apply {
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): RecyclerView.ViewHolder {
                    // ViewPager2 requires its pages to fill the pager, hence MATCH_PARENT in both
                    // directions.
                    val imageView = ImageView(requireContext())
                    imageView.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    return object : RecyclerView.ViewHolder(imageView) {}
                }

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val imageView = holder.itemView as ImageView
                    imageView.setImageResource(images[position])
                }

                override fun getItemCount(): Int {
                    return images.size
                }
            }
        }

        // The tab configuration is left empty, so the tabs carry no text and only mark which image
        // is showing.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
        }.attach()

        (requireActivity() as AppCompatActivity).supportActionBar?.title = specDetail?.spec_name

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These strings are built from specDetail's fields, and when specDetail is null each
        // template prints the word null in place of the numbers.
        requireView().findViewById<TextView>(R.id.order_spec_size).text ="${specDetail?.width_mm}x${specDetail?.height_mm} mm"
        requireView().findViewById<TextView>(R.id.order_spec_pixel).text ="${specDetail?.width_px}x${specDetail?.height_px} px"
        requireView().findViewById<TextView>(R.id.order_spec_ppi).text ="${specDetail?.dpi} dpi"

        requireView().findViewById<MaterialButton>(R.id.spec_detail_gallary_btn)
            .setOnClickListener {
                val intent = Intent()
                intent.putExtra(SpecActivity.ARG_SPEC_KEY, specDetail?.key)
                intent.putExtra(SpecActivity.ARG_IMAGE_SRC, "gallery")
                // The result reaches whichever caller started the host activity for a result,
                // carrying the key under SpecActivity.ARG_SPEC_KEY.
                requireActivity().setResult(Activity.RESULT_OK, intent)
                requireActivity().finish()
                // Called after finish, this replaces the closing transition with no enter
                // animation and the pop-exit animation, while the camera button keeps the default
                // transition.
                requireActivity().overridePendingTransition(
                    0,
                    R.anim.nav_default_pop_exit_anim
                )
            }

        requireView().findViewById<Button>(R.id.spec_detail_camera_btn)
            .setOnClickListener {
                val intent = Intent()
                intent.putExtra(SpecActivity.ARG_SPEC_KEY, specDetail?.key)
                intent.putExtra(SpecActivity.ARG_IMAGE_SRC, "camera")
                requireActivity().setResult(Activity.RESULT_OK, intent)
                requireActivity().finish()
            }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 200 with RESULT_OK is handled, and the returned data goes to
        // ResourceHelper.pickfile together with "tmpfile" and this fragment.
        if(requestCode==200 && resultCode == Activity.RESULT_OK ) {
            val helper = ResourceHelper(requireContext())

            helper.pickfile(data, "tmpfile", this)
        }

    }
}
