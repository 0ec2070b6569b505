/*
 * Builds the profile page. It shows the client id saved in the default shared preferences and a
 * fixed version text, and two rows each open a web page with a title through AloneActivity.nav.
 */
package cn.jalvirel.zjz.ui.main.mine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.ui.alone.AloneActivity
import cn.jalvirel.zjz.ui.alone.webview.WebviewFragment

class MineFragment : Fragment() {
	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {

		val view = inflater.inflate(R.layout.fragment_mine, container, false)

		val sp = PreferenceManager.getDefaultSharedPreferences(requireContext())
		// Falls back to 0 when no id is stored; an id of 42 shows as "CID: 42".
		val cid = sp.getLong("client_id", 0)

		val tvCid = view.findViewById<TextView>(R.id.mine_client_id)
		tvCid.text = String.format("CID: %d", cid)

		val tv = view.findViewById<TextView>(R.id.mine_app_version)
		tv.text = "1.1.8"

		view.findViewById<View>(R.id.mine_protocol).setOnClickListener {
			// Each tap builds a fresh bundle that carries the URL and the page title under
			// WebviewFragment's keys for the webview destination.
			val bundle = Bundle()
			bundle.putString(WebviewFragment.ARG_URL, "http://docs.example/html/protocol.html")
			bundle.putString(WebviewFragment.ARG_TITLE, "用户协议")

			AloneActivity.nav(R.id.navigation_webview, bundle, requireContext())
		}

		view.findViewById<View>(R.id.mine_policy).setOnClickListener {
			val bundle = Bundle()
			bundle.putString(WebviewFragment.ARG_URL, "http://docs.example/html/policy.html")
			bundle.putString(WebviewFragment.ARG_TITLE, "隐私政策")

			AloneActivity.nav(R.id.navigation_webview, bundle, requireContext())
		}

		return view
	}
}
