/*
 * Binds SpecItem entries to rows showing name, pixel size and millimetre size, and turns a tap on
 * a row into navigation to the spec detail destination, passing the item's key. The list is kept
 * by reference, so a caller that changes it in place and then notifies the adapter sees the new
 * rows, as SpecSearchFragment does.
 */
package cn.jalvirel.zjz.ui.spec.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.model.SpecItem
import cn.jalvirel.zjz.ui.spec.detail.SpecDetailFragment

class SpecRecyclerViewAdapter(
    private val values: List<SpecItem>
) : RecyclerView.Adapter<SpecRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_spec, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]
        holder.nameText.text = item.spec_name
        // For width_px 413 and height_px 579 this shows "413 x 579 px"; the mm line follows the
        // same pattern.
        holder.pxText.text = "${item.width_px} x ${item.height_px} px"
        holder.mmText.text = "${item.width_mm} x ${item.height_mm} mm"

        with(holder.itemView) {
            // Each bind sets a new listener, replacing the one from the item the recycled row
            // showed before, so a tap always sends the key of the item now on screen, under
            // SpecDetailFragment.ARG_SPEC.
            setOnClickListener {
                val bundle = Bundle()
                bundle.putString(SpecDetailFragment.ARG_SPEC, item.key)
                this.findNavController()
                    .navigate(R.id.navigation_spec_detail, bundle)
            }
        }
    }

    override fun getItemCount(): Int = values.size

    /**
     * The three text views are looked up once, when the holder is created, so binding only sets
     * their text; toString appends the shown name to the default description.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById<TextView>(R.id.spec_name)
        val pxText: TextView  = view.findViewById<TextView>(R.id.spec_px)
        val mmText: TextView  = view.findViewById<TextView>(R.id.spec_mm)

        override fun toString(): String {
            return super.toString() + " '" + nameText.text + "'"
        }
    }

}
