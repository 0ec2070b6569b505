/*
 * Reads raw resources as JSON, copies raw resources or picked content into the app-private
 * "cascade" directory, and saves bitmaps to a DCIM album. Copies return the absolute path of the
 * written file, and the gallery save chooses between MediaStore and direct file writes by API
 * level.
 */
package cn.jalvirel.zjz.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.lang.reflect.Type

class ResourceHelper(ctx: Context) {
    var context: Context = ctx

    /**
     * Parses the whole raw resource into cls with a new Gson; use closes the reader once parsing
     * ends or throws.
     */
    fun <T> jsonRes(res: Int, cls: Class<T>): T {
        val input = context.resources.openRawResource(res)
        val reader = BufferedReader(InputStreamReader(input))
        val gson= Gson()
        val result = reader.use { gson.fromJson(it, cls) }
        return result
    }

    /**
     * Overload for generic targets such as a parameterized list, which a plain Class cannot
     * describe; the result is cast to T unchecked.
     */
    fun <T> jsonRes(res: Int, cls: Type): T {
        val input = context.resources.openRawResource(res)
        val reader = BufferedReader(InputStreamReader(input))
        val gson= Gson()
        val result = reader.use { gson.fromJson<T>(it, cls) }
        return result
    }

    @Throws(IOException::class)
    fun copyfile(res: Int, filename: String, frag: Fragment): String {
        val input = frag.resources.openRawResource(res)
        // Mode 0 is private to the app; an existing file with the same name is overwritten.
        val cascadeDir: File = frag.requireActivity().getDir("cascade", 0)
        val cascade = File(cascadeDir, filename)
        val output = FileOutputStream(cascade)
        var buf = ByteArray(1024 * 4)
        // Copies in 4 KB chunks until read returns -1 at end of stream.
        while (true) {
            val n = input.read(buf)
            if (n == -1) break
            output.write(buf, 0, n)
        }
        input.close()
        output.close()
        return cascade.absolutePath
    }

    fun pickfile(data: Intent?, filename: String, frag: Fragment): String {
        val contentResolver = frag.requireContext().contentResolver
        // Throws when the intent or its data URI is null, or when the resolver yields no stream.
        val input = contentResolver.openInputStream(data?.data!!)!!
        val cascadeDir: File = frag.requireActivity().getDir("cascade", 0)
        val cascade = File(cascadeDir, filename)
        // Both streams are closed even when reading or writing throws.
        input.use { FileOutputStream(cascade).use { output ->
            var buf = ByteArray(1024 * 4)
            while (true) {
                val n = input.read(buf)
                if (n == -1) break
                output.write(buf, 0, n)
            }
        } }
        return cascade.absolutePath
    }

    @Throws(FileNotFoundException::class)
    fun saveToGallery(bitmap: Bitmap, albumName: String) {
        val context = this.context
        // Named by the current time in milliseconds, so two saves within the same millisecond
        // share a name.
        val fileName = System.currentTimeMillis().toString() + ".png"
        fun writeTo(out:OutputStream):Boolean {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        // From API 29 the image goes through MediaStore with a relative path of DCIM/albumName;
        // older versions write the file straight into that directory.
        if (Build.VERSION.SDK_INT >= 29) {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + albumName)
            val contentResolver = context.contentResolver
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            // When insert returns null nothing is written and no error is raised; the compress
            // result is also discarded.
            uri?.apply {
                contentResolver.openOutputStream(this)?.use {
                    writeTo(it)
                }
            }
        } else {
            var imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + albumName
            var file = File(imagesDir)
            if (!file.exists()) {
                // mkdir creates only the last level, so DCIM itself must already exist.
                file.mkdir()
            }
            var image = File(imagesDir, fileName)
            FileOutputStream(image).use { writeTo(it) }
        }
    }
}
