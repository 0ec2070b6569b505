/*
 * Gives a view a top-to-bottom two-color gradient background with a one-pixel light gray border,
 * building a new GradientDrawable on each call.
 */
package cn.jalvirel.zjz.util

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View

object BgcolorShape {
    fun customBgcolor(v: View, startColor: Int, encColor: Int) {
        val shape = GradientDrawable()
        shape.setGradientType(GradientDrawable.RECTANGLE)
        shape.orientation = GradientDrawable.Orientation.TOP_BOTTOM
        shape.colors = intArrayOf(
            startColor - 16777216,
            encColor - 16777216
        )
        shape.setStroke(1, Color.LTGRAY)
        v.background = shape
    }
}
