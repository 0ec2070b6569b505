/*
 * Reads an optional title and an optional URL from the arguments: a title replaces the action bar
 * title and a URL is loaded into the layout's WebView. With neither, the plain layout is returned.
 */
package cn.jalvirel.zjz.ui.alone.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import cn.jalvirel.zjz.R

/**
 * Shows the page at ARG_URL, with ARG_TITLE, when given, as the screen title.
 */
class WebviewFragment : Fragment() {

    companion object {
        const val ARG_URL = "url"
        const val ARG_TITLE = "title"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_webview, container, false)
        // The cast requires the host to be an AppCompatActivity; an activity without an action bar
        // keeps its title.
        arguments?.getString(ARG_TITLE)?.let {
            (requireActivity() as AppCompatActivity).supportActionBar?.title = it
        }
        arguments?.getString(ARG_URL)?.let { view.findViewById<WebView>(R.id.webview).loadUrl(it) }
        return view
    }
}
