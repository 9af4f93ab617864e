/*
 * Holds the camera's target path in photoPath between openCamera and the activity result, so
 * takePhotoPath is meaningful only after openCamera has run in this process. A gallery Uri goes
 * through getPathFromUri, which may copy the image into the cache. Either path then feeds
 * compressImage, which decodes a power-of-two sampled bitmap on a new thread and posts the JPEG
 * file or the error to the main looper.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Takes a picture for a web page's file chooser: the camera answers request code 2 (the photo is
 * written to takePhotoPath()), the gallery request code 4 (its Uri is turned into a file path by
 * getPathFromUri). compressImage scales the picture down and writes a JPEG copy off the main
 * thread, answering on the main thread.
 */
object PhotoPicker {
    const val REQUEST_CAMERA = 2
    const val REQUEST_GALLERY = 4
    private const val MAX_SIDE = 1280

    /**
     * Overwritten by each openCamera call; null until the first one.
     */
    private var photoPath: String? = null

    interface Callback {
        fun onSuccess(file: File)
        fun onError(e: Throwable)
    }

    fun openCamera(activity: Activity) {
        // Timestamped name in app-specific pictures storage, so each capture gets its own file.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_${System.currentTimeMillis()}.jpg")
        photoPath = file.absolutePath
        // The camera app gets a content Uri through the FileProvider whose authority is the
        // package name plus .fileprovider. getUriForFile throws if no such provider is declared.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // The grants let the camera app write the file behind the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivityForResult(intent, REQUEST_CAMERA)
    }

    fun openGallery(activity: Activity) {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        activity.startActivityForResult(intent, REQUEST_GALLERY)
    }

    /** The file the last openCamera asked the camera to write. */
    fun takePhotoPath(): String? = photoPath

    /**
     * A file Uri gives its path; a content Uri gives the media store's file path when it has one,
     * otherwise its bytes are copied to a file in the cache directory. Null when it can't be read.
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        // A file Uri needs no resolver lookup.
        if ("file" == uri.scheme) return uri.path
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val path = cursor.getString(0)
                    // The media store's path is used only if that file still exists; otherwise the
                    // bytes are copied below.
                    if (path != null && File(path).exists()) return path
                }
            }
            // A null stream yields null. The copy is always named .jpg, whatever the image type.
            val input = context.contentResolver.openInputStream(uri) ?: return null
            val file = File(context.cacheDir, "pick_${System.currentTimeMillis()}.jpg")
            input.use { inp -> FileOutputStream(file).use { inp.copyTo(it) } }
            return file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            // Any query, read or copy error yields null rather than propagating.
            return null
        }
    }

    fun compressImage(context: Context, path: String, callback: Callback) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val bounds = BitmapFactory.Options()
                bounds.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, bounds)
                var sample = 1
                // Doubles the sample until both sides fit MAX_SIDE. For 4000x3000, sample 2 gives
                // 2000, and sample 4 gives 1000 and 750, so the image decodes at 1000x750. For a
                // file that isn't an image, outWidth is -1, so the sample stays 1 and the next
                // decode returns null.
                while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE) sample *= 2
                val options = BitmapFactory.Options()
                options.inSampleSize = sample
                // A null decode becomes an exception and so reaches onError.
                val bitmap = BitmapFactory.decodeFile(path, options) ?: throw IllegalArgumentException("不是图片: $path")
                val file = File(context.cacheDir, "compress_${System.currentTimeMillis()}.jpg")
                // Written as quality-80 JPEG into the cache directory; the source file is not
                // touched.
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                // Recycled after writing and before the callback, so the decoded bitmap is not
                // held past this thread.
                bitmap.recycle()
                main.post { callback.onSuccess(file) }
            } catch (e: Throwable) {
                // Catches Throwable rather than Exception, so out-of-memory errors also reach
                // onError.
                main.post { callback.onError(e) }
            }
        }.start()
    }
}
