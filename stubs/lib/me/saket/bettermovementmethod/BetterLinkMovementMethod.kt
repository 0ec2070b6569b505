// Stand-in for BetterLinkMovementMethod, which no registry serves: a small working movement
// method. A tap on a link hands the link's URL to the click listener, a press held past the
// long-press timeout to the long-click listener; a listener that returns false lets the link
// open as usual.
package me.saket.bettermovementmethod

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView

class BetterLinkMovementMethod : LinkMovementMethod() {

    fun interface OnLinkClickListener {
        fun onClick(textView: TextView, url: String): Boolean
    }

    fun interface OnLinkLongClickListener {
        fun onLongClick(textView: TextView, url: String): Boolean
    }

    private var clickListener: OnLinkClickListener? = null
    private var longClickListener: OnLinkLongClickListener? = null
    private var pressed: URLSpan? = null

    fun setOnLinkClickListener(listener: OnLinkClickListener): BetterLinkMovementMethod {
        clickListener = listener
        return this
    }

    fun setOnLinkLongClickListener(listener: OnLinkLongClickListener): BetterLinkMovementMethod {
        longClickListener = listener
        return this
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val span = spanAt(widget, buffer, event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> pressed = span
            MotionEvent.ACTION_UP -> {
                val url = span?.takeIf { it == pressed }?.url
                pressed = null
                if (url != null) {
                    // Unlike the library, which starts a timer at the press and fires the
                    // long-click while the finger is still down, this stub judges a long press
                    // only at release.
                    val long = event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout()
                    val handled = if (long) longClickListener?.onLongClick(widget, url)
                    else clickListener?.onClick(widget, url)
                    if (handled != true && !long) span.onClick(widget)
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> pressed = null
        }
        return span != null || super.onTouchEvent(widget, buffer, event)
    }

    private fun spanAt(widget: TextView, buffer: Spannable, event: MotionEvent): URLSpan? {
        val layout = widget.layout ?: return null
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val line = layout.getLineForVertical(y)
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        // Only URLSpan is found here; the library also handles other ClickableSpan links.
        return buffer.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
    }

    companion object {
        @JvmStatic
        fun newInstance() = BetterLinkMovementMethod()
    }
}
