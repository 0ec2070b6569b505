// Stand-in for the ID-photo app's backend, metadata service and upload host, for runs and tests
// on this machine: a plain photo renderer and a small multipart/form-data parser.
package stubserver

import java.awt.BasicStroke
import java.awt.Color
import java.awt.GradientPaint
import java.awt.Polygon
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** PNG bytes of every image made for one colour. */
internal class Rendered(
    val preview: ByteArray, val markedElec: ByteArray, val markedPrint: ByteArray,
    val markedCrop: ByteArray, val madeElec: ByteArray, val madePrint: ByteArray,
)

internal object Render {
    const val W = 295   // one-inch photo at 300 dpi
    const val H = 413
    private const val CELL_W = 200
    private const val CELL_H = 280
    private const val GAP = 20

    /** Shrinks a large upload once, so each colour draws from a small source. */
    fun prepare(photo: BufferedImage): BufferedImage {
        val s = min(1.0, 2.0 * max(W.toDouble() / photo.width, H.toDouble() / photo.height))
        return scale(photo, (photo.width * s).roundToInt().coerceAtLeast(1), (photo.height * s).roundToInt().coerceAtLeast(1), true)
    }

    fun renderAll(photo: BufferedImage, c: Colour, cloth: Boolean): Rendered {
        val elec = compose(photo, c, cloth, fill = false)
        val print = sheet(elec)
        val markedElec = marked(elec)
        return Rendered(
            preview = png(scale(markedElec, W / 2, H / 2, false)),
            markedElec = png(markedElec), markedPrint = png(marked(print)),
            markedCrop = png(marked(compose(photo, c, cloth, fill = true))),
            madeElec = png(elec), madePrint = png(print),
        )
    }

    /** The colour (or a vertical gradient start to end) with the photo on it: fitted and standing on
     *  the bottom edge, or cropped to fill the whole canvas; cloth adds a plain dark suit. */
    fun compose(photo: BufferedImage, c: Colour, cloth: Boolean, fill: Boolean): BufferedImage {
        val img = BufferedImage(W, H, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.paint = if (c.start == c.end) Color(c.start) else GradientPaint(0f, 0f, Color(c.start), 0f, H.toFloat(), Color(c.end))
        g.fillRect(0, 0, W, H)
        val boxW = if (fill) W.toDouble() else W * 0.9
        val boxH = if (fill) H.toDouble() else H * 0.88
        val sx = boxW / photo.width
        val sy = boxH / photo.height
        val s = if (fill) max(sx, sy) else min(sx, sy)
        val dw = (photo.width * s).roundToInt()
        val dh = (photo.height * s).roundToInt()
        g.drawImage(photo, (W - dw) / 2, if (fill) (H - dh) / 2 else H - dh, dw, dh, null)
        if (cloth) {
            g.color = Color(0x2B2F3A)
            g.fillPolygon(Polygon(intArrayOf((W * 0.18).toInt(), (W * 0.82).toInt(), W, 0), intArrayOf((H * 0.8).toInt(), (H * 0.8).toInt(), H, H), 4))
            g.color = Color.WHITE
            g.fillPolygon(Polygon(intArrayOf((W * 0.42).toInt(), (W * 0.58).toInt(), W / 2), intArrayOf((H * 0.8).toInt(), (H * 0.8).toInt(), (H * 0.92).toInt()), 3))
        }
        g.dispose()
        return img
    }

    /** A print sheet: the photo 4 x 2 times on white with grey cut lines. */
    fun sheet(elec: BufferedImage): BufferedImage {
        val img = BufferedImage(4 * CELL_W + 5 * GAP, 2 * CELL_H + 3 * GAP, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.color = Color.WHITE
        g.fillRect(0, 0, img.width, img.height)
        g.color = Color(0xCCCCCC)
        for (row in 0 until 2) for (col in 0 until 4) {
            val x = GAP + col * (CELL_W + GAP)
            val y = GAP + row * (CELL_H + GAP)
            g.drawImage(elec, x, y, CELL_W, CELL_H, null)
            g.drawRect(x - 1, y - 1, CELL_W + 1, CELL_H + 1)
        }
        g.dispose()
        return img
    }

    /** A copy crossed by translucent diagonal lines: the watermark of previews. */
    fun marked(src: BufferedImage): BufferedImage {
        val img = BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.drawImage(src, 0, 0, null)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.stroke = BasicStroke(3f)
        g.color = Color(128, 128, 128, 110)
        var d = -img.height
        while (d < img.width) {
            g.drawLine(d, img.height, d + img.height, 0)
            d += 36
        }
        g.dispose()
        return img
    }

    fun scale(src: BufferedImage, w: Int, h: Int, alpha: Boolean): BufferedImage {
        val img = BufferedImage(w, h, if (alpha) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(src, 0, 0, w, h, null)
        g.dispose()
        return img
    }

    fun png(img: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()

    fun contentType(bytes: ByteArray, name: String): String = when {
        bytes.size > 4 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte() -> "image/png"
        bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
        name.endsWith(".png", true) -> "image/png"
        name.endsWith(".jpg", true) || name.endsWith(".jpeg", true) -> "image/jpeg"
        else -> "application/octet-stream"
    }
}

internal class Part(val name: String, val filename: String?, val data: ByteArray) {
    val text: String get() = String(data, Charsets.UTF_8)
}

internal object Multipart {
    private val NAME = Regex(";\\s*name=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
    private val FILENAME = Regex(";\\s*filename=\"([^\"]*)\"", RegexOption.IGNORE_CASE)

    /** Parts of a multipart/form-data body, or null when the body or its Content-Type is malformed. */
    fun parse(contentType: String?, body: ByteArray): List<Part>? {
        if (contentType == null || !contentType.trim().startsWith("multipart/", true)) return null
        val boundary = contentType.split(';').map { it.trim() }
            .firstOrNull { it.startsWith("boundary=", true) }?.substringAfter('=')?.trim('"') ?: return null
        val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val nextDelim = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = ArrayList<Part>()
        var pos = indexOf(body, delim, 0)
        if (pos < 0) return null
        pos += delim.size
        while (true) {
            if (pos + 1 < body.size && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) return parts
            // Unlike RFC 2046, which lets whitespace padding follow a boundary before its line
            // break, this parser needs CRLF or "--" straight after each delimiter and gives null
            // otherwise.
            if (pos + 1 < body.size && body[pos] == '\r'.code.toByte() && body[pos + 1] == '\n'.code.toByte()) pos += 2 else return null
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos)
            if (headerEnd < 0) return null
            val headers = String(body, pos, headerEnd - pos, Charsets.UTF_8).split("\r\n")
            val disposition = headers.firstOrNull { it.startsWith("content-disposition:", true) } ?: return null
            val start = headerEnd + 4
            val end = indexOf(body, nextDelim, start)
            if (end < 0) return null
            val name = NAME.find(disposition)?.groupValues?.get(1) ?: return null
            parts += Part(name, FILENAME.find(disposition)?.groupValues?.get(1), body.copyOfRange(start, end))
            pos = end + nextDelim.size
        }
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}
