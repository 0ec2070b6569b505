/*
 * Caches the swatch view that OperBgcolorAdapter paints with each background color's gradient.
 */
package cn.jalvirel.zjz.adapter.work

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.R

class BgcolorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
    var bgcolor: View =  itemView.findViewById(R.id.oper_bgcolor)
}
