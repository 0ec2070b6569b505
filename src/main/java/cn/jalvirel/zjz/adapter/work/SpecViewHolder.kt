/*
 * Caches the name and millimetre-size text views of one spec row for OperSpecAdapter to fill.
 */
package cn.jalvirel.zjz.adapter.work

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.R

class SpecViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
    var title: TextView =  itemView.findViewById(R.id.oper_spec_title)
    var size: TextView =  itemView.findViewById(R.id.oper_spec_size)
}
