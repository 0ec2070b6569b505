/*
 * Caches the image and caption views of one clothing row, looked up once so OperClothAdapter's
 * binds skip repeated findViewById calls.
 */
package cn.jalvirel.zjz.adapter.work

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.R

class ClothViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
    var cloth: ImageView =  itemView.findViewById(R.id.oper_cloth)
    var clothDesc: TextView =  itemView.findViewById(R.id.oper_cloth_desc)
}
