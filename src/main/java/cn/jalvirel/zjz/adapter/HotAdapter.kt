/*
 * Fills a ranked list of spec items, one row per item. Each row shows the item's 1-based rank, its
 * spec_name and a colour for its rank tier, and tapping the row passes the item's key to the
 * HomeFragment's openSpec. A row is inflated from item_hot only when no recycled view is supplied.
 */
package cn.jalvirel.zjz.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.model.SpecItem
import cn.jalvirel.zjz.ui.main.home.HomeFragment

class HotAdapter(val context: Context, val items: List<SpecItem>?, val fragment: HomeFragment) : BaseAdapter() {

    /**
     * A null list counts as zero rows, so getView is not asked for any position while items is
     * null.
     */
    override fun getCount(): Int {
        if (items == null)
            return 0
        return items!!.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        // A recycled row keeps its layout, so inflation happens only for fresh rows; every field
        // is then rewritten below.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_hot, parent, false)
        }
        val numberView = view!!.findViewById<TextView>(R.id.numberTextView)
        val nameView = view!!.findViewById<TextView>(R.id.nameTextView)

        val spec: SpecItem? = items!![position]
        nameView.text = spec?.spec_name
        numberView.text = "${position + 1}"
        // Higher ranks get a stronger colour
        if (position < 2) {
            // Positions 0–1 (ranks 1 and 2) get orange_800, positions 2–5 (ranks 3 to 6) get
            // orange_500, and later ones get orange_200; for example, position 4 shows "5" in
            // orange_500.
            numberView.setTextColor(context.resources.getColor(R.color.orange_800))
        } else if (position < 6) {
            numberView.setTextColor(context.resources.getColor(R.color.orange_500))
        } else {
            numberView.setTextColor(context.resources.getColor(R.color.orange_200))
        }

        // The listener is replaced on every bind, so a recycled row opens its current item rather
        // than the one it showed before.
        view!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                fragment.openSpec(items!![position]?.key, null)
            }
        })
        return view!!
    }

}
