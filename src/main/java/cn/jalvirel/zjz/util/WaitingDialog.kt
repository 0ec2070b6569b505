package cn.jalvirel.zjz.util

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import cn.jalvirel.zjz.R

/**
 * A spinner shown while a request runs; it cannot be cancelled by the user.
 */
class WaitingDialog : DialogFragment() {
    init {
        setStyle(STYLE_NO_TITLE, 0)
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_progress, container, false)
    }

    /**
     * Dismissing a dialog that was never shown does nothing.
     */
    @Suppress("DEPRECATION")
    override fun dismiss() {
        if (fragmentManager != null) super.dismiss()
    }
}
