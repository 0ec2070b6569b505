/*
 * A dialog fragment that shows the dialog_progress layout and cannot be dismissed by the user,
 * whose bar the caller moves forward with update.
 */
package cn.jalvirel.zjz.util

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import cn.jalvirel.zjz.R

class ProgressDialog : DialogFragment() {
    init {
        // Theme 0 leaves the default theme for the normal style.
        this.setStyle(STYLE_NORMAL,0);
        this.isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_progress, null)
    }

    fun update(progress: Int) {
        // Must be called only after the view exists, since the non-null assertion throws before
        // onCreateView or after the view is destroyed.
        val bar = view!!.findViewById<ProgressBar>(R.id.dialog_progress_bar)
        bar?.setProgress(progress, true)
    }
}
