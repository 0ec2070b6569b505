/*
 * Shows an image through a matrix that the user can drag with one finger and pinch to zoom. Every
 * touch goes first to the drag listener and then to the scale gesture detector. Both of them
 * change the shared mScaleMatrix and then assign it to imageMatrix, which is how the new transform
 * reaches the screen. Setting a resource first fits the drawable's width to the view.
 */
package cn.jalvirel.zjz.lib

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.doOnNextLayout

class MyImageView : AppCompatImageView {
    /**
     * It is not registered with setOnTouchListener; onTouchEvent calls it directly on every event.
     */
    private val mDragListener = MyOnTouchListener()
    private val mScaleGestureDetector = ScaleGestureDetector(context, MyGestureListener())

    var mScaleMatrix: Matrix =  Matrix()
    /**
     * Running zoom factor. It is 0 until setImageResource fits an image, and each pinch step then
     * multiplies it.
     */
    var scale: Float = 0F
    var posLast: PointF = PointF(0F, 0F)

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // The MATRIX scale type makes the view draw with imageMatrix instead of one of the
        // built-in fits.
        scaleType = ImageView.ScaleType.MATRIX
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)

        // An id of 0 clears the image, so there is nothing to fit.
        if (resId == 0)
            return

        // Before layout the width is still 0, so the fit waits until the view has its size.
        if (width == 0) {
            doOnNextLayout { setImageResource(resId) }
            return
        }

        val drawable = ResourcesCompat.getDrawable(resources, resId, null)!!
        val w = drawable.intrinsicWidth
        mScaleMatrix =  Matrix()
        // Fits the drawable to the view's width: a 1080-pixel-wide view and a 540-pixel drawable
        // give a scale of 2.0, pivoting about the view's bottom-left point (0, height).
        scale = width * 1f / w
        mScaleMatrix.setScale(scale, scale, 0F, 1f * height)
        imageMatrix = mScaleMatrix
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        mDragListener.onTouch(this, event)
        // The drag listener's result is ignored, so the detector's return value alone decides
        // whether the event counts as handled.
        return mScaleGestureDetector.onTouchEvent(event)
    }

    inner class MyOnTouchListener: View.OnTouchListener
    {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // While two or more fingers are down, only the scale detector moves the image.
            if (event!!.pointerCount > 1) {
                // When one of two fingers lifts, the next move is measured from the one that stays.
                if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
                    val stays = if (event.actionIndex == 0) 1 else 0
                    posLast.set(event.getX(stays), event.getY(stays))
                }
                return true
            }

            if (event.action == MotionEvent.ACTION_DOWN) {
                posLast.x = event.x
                posLast.y = event.y
                Log.i("Drag:", "x:${event.x},y:${event.y}")
            }
            else if (event.action == MotionEvent.ACTION_MOVE) {
                // Moves the image by the change since the last event: a finger going from (100,
                // 200) to (130, 190) translates it by (30, -10).
                var vec = PointF(event.x - posLast.x, event.y - posLast.y)
                mScaleMatrix = Matrix(mScaleMatrix)
                mScaleMatrix.postTranslate(vec.x, vec.y)
                imageMatrix = mScaleMatrix
                posLast.x = event.x
                posLast.y = event.y
            }
            else if (event.action == MotionEvent.ACTION_UP) {
            }
            return true
        }
    }

    inner class MyGestureListener: ScaleGestureDetector.OnScaleGestureListener
    {
        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            val factor = detector!!.scaleFactor
            scale *= factor
            // Scaling about the focus point keeps the spot between the fingers fixed on screen; a
            // scale of 2.0 times a factor of 1.1 becomes 2.2.
            mScaleMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            mScaleMatrix = Matrix(mScaleMatrix)
            Log.i("Scale:", "${scale},${factor}")
            imageMatrix = mScaleMatrix
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
            mScaleMatrix = Matrix(mScaleMatrix)
            imageMatrix = mScaleMatrix
            Log.i("Scale:", "scale begin")
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector?) {
            scale *= detector?.scaleFactor ?: 1f
            Log.i("Scale:", "scale end")
        }

    }
}
