/*
 * Keeps one background-color row's swatch view, found once at inflation.
 */
package cn.jalvirel.zjz.adapter.result

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.R

class BgcolorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var bgcolor: View = view.findViewById(R.id.oper_bgcolor)
}
