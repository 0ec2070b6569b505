/*
 * Builds a Picasso Target that writes each loaded bitmap as a full-quality PNG into the public
 * DCIM directory and hands the saved file's absolute path to the caller's callback. The file name
 * and directory are fixed when the target is created, and the write happens on a new background
 * thread, so the callback runs off the main thread. A failed load or a failed prepare does nothing
 * useful here.
 */
package cn.jalvirel.zjz.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Environment
import android.util.Log
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object PicassoUtil {
    val TAG = this::class.java.name

    fun picassoImageTarget(filename: String?, context: Context, callback: (String) -> Unit): Target {
        Log.d(TAG,"picassoImageTarget called")
        // A null name becomes a time-based one, e.g. a clock of 12345 ms gives "zjz_12345.png".
        val fileName = filename ?: String.format("zjz_%d.png", System.currentTimeMillis())
        // Resolved once per target, so every bitmap delivered to it lands in this same folder.
        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        return object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                // Save the loaded image to DCIM off the main thread
                Thread(Runnable {
                    val file = File(directory, fileName)
                    var outputStream: FileOutputStream? = null
                    try {
                        outputStream = FileOutputStream(file)
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                        // Runs only if the stream opened without throwing, and regardless of
                        // whether compress reported success; it executes on this worker thread.
                        callback(file.absolutePath)
                        Log.i("image", "image saved to >>>" + file.absolutePath)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } finally {
                        try {
                            // The stream may still be null when the constructor threw, hence the
                            // null-safe close.
                            outputStream?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }).start()
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                TODO("Not yet implemented")
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                // can be unimplemented
            }
        }
    }
}
