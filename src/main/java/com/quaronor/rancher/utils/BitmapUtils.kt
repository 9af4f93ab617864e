/*
 * Fetches, crops, shrinks and saves Android bitmaps. The single instance from getInstance() serves
 * downloadBitmap, and every other operation is on the companion and needs no instance.
 * decodeSampled and compressUnder3MB both decode with a sample size that brings the longer side
 * towards about 100 pixels, then hand the bitmap to compressUnder2MB. compressUnder2MB re-encodes
 * the bitmap to PNG and decodes those bytes back into a new bitmap. roundBitmap recycles its
 * input, so callers must switch to the bitmap it returns.
 */
package com.quaronor.rancher.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Environment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * The constructor is private and the companion creates the only instance eagerly, so getInstance()
 * always returns the same object.
 */
class BitmapUtils private constructor() {

    /**
     * Connects and reads the whole response on the calling thread. Returns null when the URL is
     * malformed, when an IOException occurs, or when the decoder cannot build a bitmap from the
     * bytes.
     */
    fun downloadBitmap(url: String): Bitmap? {
        var bitmap: Bitmap? = null
        var imageUrl: URL? = null
        try {
            imageUrl = URL(url)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }

        if (imageUrl == null) {
            return bitmap
        }

        try {
            val conn = imageUrl
                .openConnection() as HttpURLConnection
            conn.doInput = true
            conn.connect()
            val inputStream = conn.inputStream
            bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bitmap
    }

    companion object {
        private val instance = BitmapUtils()

        fun getInstance(): BitmapUtils {
            return instance
        }

        /**
         * Crops the input to a square and masks it with a rounded rectangle whose radius is half
         * the side, which gives a circle. For 300x200 the side is 200 and clip is 50, so src is
         * (50,0,250,200) and the result is a 200x200 circle cut from the centre. For 200x300, src
         * is (0,0,200,200), which is the top square. The radius is truncated, so a 201-wide square
         * gets a radius of 100.
         */
        fun roundBitmap(oldBitmap: Bitmap?): Bitmap? {
            if (oldBitmap == null) return null
            val targetWidth = oldBitmap.width
            val targetHeight = oldBitmap.height

            val left: Float
            val top: Float
            val right: Float
            val bottom: Float
            val dstLeft: Float
            val dstTop: Float
            val dstRight: Float
            val dstBottom: Float

            val roundPx: Float
            if (targetWidth <= targetHeight) {
                roundPx = (targetWidth / 2).toFloat()
                left = 0f
                top = 0f
                right = targetWidth.toFloat()
                bottom = targetWidth.toFloat()
                dstLeft = 0f
                dstTop = 0f
                dstRight = targetWidth.toFloat()
                dstBottom = targetWidth.toFloat()
            } else {
                roundPx = (targetHeight / 2).toFloat()

                val clip = ((targetWidth - targetHeight) / 2).toFloat()

                left = clip
                top = 0f
                right = targetWidth - clip
                bottom = targetHeight.toFloat()
                dstLeft = 0f
                dstTop = 0f
                dstRight = targetHeight.toFloat()
                dstBottom = targetHeight.toFloat()
            }
            val bitmap = Bitmap.createBitmap(
                dstRight.toInt(), dstBottom.toInt(),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            val paint = Paint()
            val src = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
            val dst = Rect(
                dstLeft.toInt(), dstTop.toInt(), dstRight.toInt(),
                dstBottom.toInt()
            )
            val rectF = RectF(dst)
            paint.isAntiAlias = true
            canvas.drawARGB(0, 0, 0, 0)
            paint.color = -12434878
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint)
            // With SRC_IN, the source bitmap is kept only where the rounded rectangle was already
            // drawn, so the mask must be drawn before the bitmap.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(oldBitmap, src, dst, paint)
            // The input is recycled here, so callers must not use oldBitmap after this call.
            if (!oldBitmap.isRecycled) {
                oldBitmap.recycle()
            }
            return bitmap
        }

        fun decodeSampled(srcPath: String): Bitmap {
            val newOpts = BitmapFactory.Options()
            // With inJustDecodeBounds set, this decode only fills outWidth and outHeight. The flag
            // is cleared before the real decode.
            newOpts.inJustDecodeBounds = true
            BitmapFactory.decodeFile(srcPath, newOpts)
            newOpts.inJustDecodeBounds = false
            val w = newOpts.outWidth
            val h = newOpts.outHeight

            val reqHeight = 100f
            val reqWidth = 100f
            var sampleSize = 1
            // A 1000x400 image gives sampleSize = 10; a square one is sampled by its width.
            if (w >= h && w > reqWidth) {
                sampleSize = (newOpts.outWidth / reqWidth).toInt()
            } else if (w < h && h > reqHeight) {
                sampleSize = (newOpts.outHeight / reqHeight).toInt()
            }
            if (sampleSize <= 0) sampleSize = 1
            newOpts.inSampleSize = sampleSize
            val bitmap = BitmapFactory.decodeFile(srcPath, newOpts)

            return compressUnder2MB(bitmap)
        }

        /**
         * Encodes the bitmap to PNG in memory and repeats while the size in KB, by integer
         * division, is over 2048. For example, 2,097,152 bytes counts as 2048 KB and stops the
         * loop, while 2,098,176 bytes counts as 2049 KB and does not.
         */
        fun compressUnder2MB(image: Bitmap): Bitmap {
            var result = image
            val baos = ByteArrayOutputStream()
            var options = 100
            var isBreak = false
            result.compress(Bitmap.CompressFormat.PNG, options, baos)
            while (baos.toByteArray().size / 1024 > 2048) {
                baos.reset()
                try {
                    result.compress(Bitmap.CompressFormat.PNG, options, baos)
                    // The quality passed is 100 on the first two encodes, then 90, 80 and so on.
                    // Once it drops below 0, compress throws, the catch ends the loop, and the
                    // input bitmap is returned unchanged.
                    options -= 10
                } catch (e: Exception) {
                    isBreak = true
                    break
                }

            }
            // On a normal exit, the last bytes are decoded into a new bitmap. The input bitmap is
            // neither returned nor recycled.
            if (!isBreak) {
                val isBm = ByteArrayInputStream(baos.toByteArray())
                val bitmap = BitmapFactory.decodeStream(isBm, null, null)
                result = bitmap!!
            }
            return result
        }

        /**
         * Re-encodes once at quality 50 if the first PNG is over 3072 KB. It then decodes those
         * bytes with a sample size that brings the longer side towards about 100 pixels, and
         * passes the result through compressUnder2MB.
         */
        fun compressUnder3MB(image: Bitmap): Bitmap {
            val baos = ByteArrayOutputStream()
            var options = 100
            image.compress(Bitmap.CompressFormat.PNG, options, baos)
            if (baos.toByteArray().size / 1024 > 3072) {
                baos.reset()
                options = 50
                image.compress(Bitmap.CompressFormat.PNG, options, baos)
            }
            val isBm = ByteArrayInputStream(baos.toByteArray())
            val newOpts = BitmapFactory.Options()
            newOpts.inJustDecodeBounds = true
            BitmapFactory.decodeStream(isBm, null, newOpts)
            newOpts.inJustDecodeBounds = false
            val w = newOpts.outWidth
            val h = newOpts.outHeight

            val reqHeight = 100f
            val reqWidth = 100f
            var sampleSize = 1
            if (w >= h && w > reqWidth) {
                sampleSize = (newOpts.outWidth / reqWidth).toInt()
            } else if (w < h && h > reqHeight) {
                sampleSize = (newOpts.outHeight / reqHeight).toInt()
            }
            if (sampleSize <= 0) sampleSize = 1
            newOpts.inSampleSize = sampleSize

            // The bounds pass consumed the first stream, so decode from a fresh one
            var bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(baos.toByteArray()), null, newOpts)

            bitmap = compressUnder2MB(bitmap!!)

            return bitmap
        }

        /**
         * Writes a PNG at quality 100 to temp.png in the external storage root, replacing any
         * earlier file. The path is returned in every case, even when bitmap is null or the write
         * throws, because the exception is caught and printed.
         */
        fun saveToTempFile(bitmap: Bitmap?): String {
            val path = File(Environment.getExternalStorageDirectory(), "temp.png").path
            val temp = File(path)

            try {
                val os = FileOutputStream(temp)
                if (bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                    os.flush()
                    os.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return path
        }
    }
}
