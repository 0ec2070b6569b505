/*
 * Shows a terms dialog with the app name filled into its message and links that open in-app web
 * pages. Tapping agree saves the "accepted" flag in default shared preferences, dismisses the
 * dialog, then runs the optional callback. Tapping exit finishes the host activity.
 */
package cn.jalvirel.zjz.util

import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.data.AppMetaData
import cn.jalvirel.zjz.ui.alone.AloneActivity
import cn.jalvirel.zjz.ui.alone.webview.WebviewFragment

import me.saket.bettermovementmethod.BetterLinkMovementMethod

class AcceptDialog(var callback: (() -> Unit)? = null) : DialogFragment() {

    init {
        setStyle(STYLE_NORMAL, 0)
        // Back presses and outside taps cannot close it, so the user must pick one of the two
        // buttons.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_accept, null)
        // fromLiteral matches the bracketed token as plain text rather than as a character class,
        // and replace swaps every occurrence.
        val acceptText = Regex.fromLiteral("[APP_NAME]").replace(getString(R.string.accept_text), AppMetaData.appName)
        view.findViewById<TextView>(R.id.dialog_accept_message).text = acceptText
        val message2 = view.findViewById<TextView>(R.id.dialog_accept_message2)
        message2.movementMethod = LinkMovementMethod.getInstance()
        val methodBuilder = BetterLinkMovementMethod.newInstance()
        methodBuilder.setOnLinkClickListener { _, url ->
            val bundle = Bundle()
            bundle.putString(WebviewFragment.ARG_URL, url)
            // The title is chosen by URL substring, with protocol checked first; a URL matching
            // neither opens with only ARG_URL set.
            when {
                url.indexOf("protocol") >= 0 ->
                    bundle.putString(WebviewFragment.ARG_TITLE, "用户协议")
                url.indexOf("policy") >= 0 ->
                    bundle.putString(WebviewFragment.ARG_TITLE, "隐私政策")
            }
            AloneActivity.nav(R.id.navigation_webview, bundle, requireContext())
            // Returning true marks the click as handled, so the default link handling is skipped.
            true
        }
        methodBuilder.setOnLinkLongClickListener { _, _ ->
            true
        }
        message2.movementMethod = methodBuilder

        message2.setLinkTextColor(Color.BLUE)

        view.findViewById<TextView>(R.id.dialog_accept_exit).setOnClickListener {
            requireActivity().finish()
        }
        view.findViewById<TextView>(R.id.dialog_accept_agree).setOnClickListener {
            PreferenceManager.getDefaultSharedPreferences(requireContext())
                .edit().putBoolean("accepted", true).apply()
            dismiss()
            // The callback runs only after acceptance is saved and the dialog dismissed; with no
            // callback, nothing else happens.
            callback?.let {
                it()
            }
        }
        dialog?.setTitle("使用条款")
        return view
    }
}
