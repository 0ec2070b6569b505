/*
 * Shows three sliders for skin whitening, eye enlargement and mouth, and writes each slider's
 * value into the BeautyItem held by the activity's WorkshopViewModel, which makePhoto later reads.
 * Each listener acts only when the finger is lifted. It divides the progress by 100, changes the
 * shared item in place, sets it back on the LiveData and shows the value with one decimal. The
 * view model is looked up in onActivityCreated, after onCreateView has attached the listeners.
 * This works because the listeners only run on user touches.
 */
package cn.jalvirel.zjz.ui.stack.work.operation

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.model.BeautyItem
import cn.jalvirel.zjz.ui.stack.work.WorkshopViewModel

class OperationBeautyFragment : Fragment() {
    /**
     * Activity-scoped, so it is the same instance that the other workshop screens read and write.
     */
    private lateinit var viewModel: WorkshopViewModel

    private lateinit var beautyBarWhite: SeekBar
    private lateinit var beautyBarEye: SeekBar
    private lateinit var beautyBarMouth: SeekBar

    private lateinit var beautyBarWhiteText: TextView
    private lateinit var beautyBarEyeText: TextView
    private lateinit var beautyBarMouthText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_operation_beauty, container, false)

        beautyBarWhite = view.findViewById(R.id.oper_beauty_white)
        beautyBarEye = view.findViewById(R.id.oper_beauty_eye)
        beautyBarMouth = view.findViewById(R.id.oper_beauty_mouth)
        beautyBarWhiteText = view.findViewById(R.id.oper_beauty_white_text)
        beautyBarEyeText = view.findViewById(R.id.oper_beauty_eye_text)
        beautyBarMouthText = view.findViewById(R.id.oper_beauty_mouse_text)

        beautyBarWhite.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            @SuppressLint("SetTextI18n")
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar == null) return
                val progress = seekBar.progress
                val beauty: BeautyItem? = viewModel.beautyValue()
                beauty?.let { b ->
                    b.whiteSkin = (progress.toFloat()) / 100.0f
                }
                // The same object is set again so that LiveData observers are notified of the
                // in-place change. The `!!` relies on the view model's all-zero default.
                viewModel.setBeauty(beauty!!)

                // String.format uses the default locale, so the decimal separator may be a comma.
                beautyBarWhiteText.text = String.format("%.1f", beauty.whiteSkin)
            }
        })
        beautyBarEye.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            @SuppressLint("SetTextI18n")
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar == null) return
                val progress = seekBar.progress
                val beauty = viewModel.beautyValue()
                beauty?.let { b ->
                    b.largeEye = (progress.toFloat()) / 100.0f
                }
                viewModel.setBeauty(beauty!!)

                beautyBarEyeText.text = String.format("%.1f", beauty.largeEye)
            }
        })
        beautyBarMouth.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            @SuppressLint("SetTextI18n")
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar == null) return
                val progress = seekBar.progress
                val beauty = viewModel.beautyValue()
                beauty?.let { b ->
                    b.smallMouth = (progress.toFloat()) / 100.0f
                }
                viewModel.setBeauty(beauty!!)

                beautyBarMouthText.text = String.format("%.1f", beauty.smallMouth)
            }
        })

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Using requireActivity() as the owner shares the view model with every fragment of this
        // activity.
        viewModel = ViewModelProvider(requireActivity())[WorkshopViewModel::class.java]
    }

    /**
     * Builds the fragment with an empty arguments Bundle. No parameters are passed.
     */
    companion object {
        @JvmStatic
        fun newInstance() =
                OperationBeautyFragment().apply {
                    arguments = Bundle().apply {
                    }
                }
    }
}
