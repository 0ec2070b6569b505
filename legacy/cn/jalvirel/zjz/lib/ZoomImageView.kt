/*
 * Wraps RotateZoomImageView as a view class in this package and adds no behaviour of its own.
 */
package cn.jalvirel.zjz.lib

import android.content.Context
import android.util.AttributeSet

import com.easystudio.rotateimageview.RotateZoomImageView

class ZoomImageView(context: Context, attrs: AttributeSet) : RotateZoomImageView(context) {

}
