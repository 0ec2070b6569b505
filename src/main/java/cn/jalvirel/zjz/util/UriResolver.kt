package cn.jalvirel.zjz.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

object UriResolver {
    /**
     * The file behind a picked image: a file URI gives its path, a content URI the file that
     * MediaStore records for it, or else a copy of its content in the cache folder.
     */
    @Suppress("DEPRECATION")
    fun getUriRealPath(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        val resolver = context.contentResolver
        resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            val column = it.getColumnIndex(MediaStore.MediaColumns.DATA)
            if (it.moveToFirst() && column >= 0 && !it.isNull(column)) return it.getString(column)
        }
        val input = resolver.openInputStream(uri) ?: return null
        val file = File(context.cacheDir, uri.lastPathSegment?.substringAfterLast('/') ?: "picked")
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file.absolutePath
    }
}
