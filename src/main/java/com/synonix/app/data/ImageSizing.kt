/*
 * Turns images from content URIs into size-bounded bitmaps on a white background, then into JPEG
 * cache files, previews or Base64 avatar strings. The synchronous bitmap function does all
 * decoding. It reads the bounds, subsamples by a power of two, scales exactly and then draws onto
 * an opaque canvas. The suspend wrappers run it on the IO dispatcher and recycle what it returns.
 * selfTest sends a generated JPEG through preview and SecureFile preparation, caching and
 * decryption, returns its findings as JSON, and deletes its temporary files in a finally block.
 */
package com.synonix.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageSizing {
    /** Decode a content URI so its longer edge is at most [edge], drawn onto an opaque white background. */
    fun bitmap(context: Context, uri: Uri, edge: Int): Bitmap? {
        // The first pass reads only the dimensions. If openInputStream returns null, outWidth and
        // outHeight stay non-positive and the next check returns null.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Doubles the sample until the integer-divided long edge fits. For 4000x3000 and edge 600:
        // 4000, 2000 and 1000 all exceed 600, and 4000/8 = 500 does not, so the sample is 8.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > edge) sample *= 2
        val decoded = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        // Capped at 1.0 so the image is only ever shrunk. A 500-pixel decode with edge 600 keeps
        // its size, while a 700-pixel decode gets a scale of about 0.857.
        val scale = minOf(1.0, edge.toDouble() / maxOf(decoded.width, decoded.height))
        // The maxOf(1, …) keeps both sides at least one pixel even for very thin images.
        val scaled = Bitmap.createScaledBitmap(
            decoded,
            maxOf(1, (decoded.width * scale).toInt()),
            maxOf(1, (decoded.height * scale).toInt()),
            true,
        )
        // createScaledBitmap can return the same instance when the size does not change. The
        // identity check stops the bitmap still in use from being recycled.
        if (scaled !== decoded) decoded.recycle()
        // Drawing onto a white ARGB_8888 canvas flattens any transparency, so later JPEG encoding
        // sees opaque pixels.
        val mutable = Bitmap.createBitmap(scaled.width, scaled.height, Bitmap.Config.ARGB_8888)
        Canvas(mutable).apply {
            drawColor(android.graphics.Color.WHITE)
            drawBitmap(scaled, 0f, 0f, null)
        }
        // Only the returned bitmap stays alive, and the caller must recycle it.
        scaled.recycle()
        return mutable
    }

    /** Decode a bounded preview off the main thread; null when the image can't be read. */
    suspend fun preview(context: Context, uri: Uri, edge: Int = 600): Bitmap? = withContext(Dispatchers.IO) {
        // Only IOException becomes null. Any other exception from decoding reaches the caller.
        try { bitmap(context, uri, edge) } catch (_: IOException) { null }
    }

    /** Re-encode a supported image as a downscaled JPEG in the cache directory; null for other types or unreadable images. */
    suspend fun smallPhoto(context: Context, uri: Uri, edge: Int = 1280): File? = withContext(Dispatchers.IO) {
        // An unknown type becomes an empty string, which fails the allowlist below.
        val mime = context.contentResolver.getType(uri) ?: ""
        if (mime !in listOf("image/jpeg", "image/png", "image/heic", "image/heif", "image/avif")) return@withContext null
        val image = bitmap(context, uri, edge) ?: return@withContext null
        val file = File.createTempFile("photo-", ".jpg", context.cacheDir)
        try {
            // check turns a false compress result into an exception. The catch deletes the partial
            // file and rethrows, and the bitmap is recycled on every path.
            FileOutputStream(file).use { check(image.compress(Bitmap.CompressFormat.JPEG, 75, it)) }
        } catch (error: Exception) { file.delete(); throw error } finally { image.recycle() }
        file
    }

    /** Smoke test for preview bounds, encrypted cache metadata and decryption of one generated photo. */
    suspend fun selfTest(context: Context): JSONObject = withContext(Dispatchers.IO) {
        val account = "__image_preview_probe"
        val source = File.createTempFile("preview-probe-", ".jpg", File(context.cacheDir, "attachment-open").apply { mkdirs() })
        var encrypted: File? = null
        var opened: File? = null
        var rejected: File? = null
        try {
            // With the default 600 edge, a 2400x1600 source gets sample 4 (2400/4 = 600 is not
            // above 600), giving 600x400, so beforeEdge should be 600.
            val original = Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888)
            Canvas(original).apply {
                drawColor(android.graphics.Color.CYAN)
                drawRect(100f, 100f, 1400f, 1100f, Paint().apply { color = android.graphics.Color.RED })
            }
            try {
                source.outputStream().use { check(original.compress(Bitmap.CompressFormat.JPEG, 90, it)) }
            } finally { original.recycle() }
            val sourceUri = FileProvider.getUriForFile(context, "${context.packageName}.attachments", source)
            val beforeEdge = preview(context, sourceUri)?.let { image ->
                Math.max(image.width, image.height).also { image.recycle() }
            } ?: 0
            val prepared = SecureFile.prepare(context, sourceUri, account, false)
            encrypted = prepared
            val summary = SecureFile.metadata(SecureFile.header(prepared))
            check(summary.getString("quality") == "small")
            val cachedProbe = SecureFile.cached(context, account, "att_image_probe")
            // encrypted is reassigned after the rename so that the finally block deletes the file
            // under its new name.
            check(prepared.renameTo(cachedProbe))
            encrypted = cachedProbe
            val chatSummary = FileTransfer.describe(context, account, "", "att_image_probe")
            val materialized = SecureFile.materialize(context, cachedProbe)
            opened = materialized.first
            val cleartextUri = Uri.fromFile(materialized.first)
            val beforeCleartextEdge = preview(context, cleartextUri)?.let { image ->
                Math.max(image.width, image.height).also { image.recycle() }
            } ?: 0
            val protectedUpload = SecureFile.prepare(context, sourceUri, account, false, 0L, false)
            rejected = protectedUpload
            // If the header reports the file as downloadable, restrictedDenied is false and the
            // check below throws. Otherwise materialize has to fail for the value to be true.
            val restrictedDenied = if (SecureFile.canDownload(SecureFile.header(protectedUpload))) false else {
                runCatching { SecureFile.materialize(context, protectedUpload) }.isFailure
            }
            val protectedEdge = SecureFile.protectedImage(protectedUpload)?.let { image ->
                Math.max(image.width, image.height).also { image.recycle() }
            } ?: 0
            // A failure here throws instead of producing JSON with passed set to false.
            check(restrictedDenied && protectedEdge in 1..600)
            // A zero edge means the preview could not be read, which counts as unbounded.
            val selectionBounded = beforeEdge > 0 && beforeEdge <= 600
            val cleartextBounded = beforeCleartextEdge > 0 && beforeCleartextEdge <= 600
            JSONObject()
                .put("restrictedPlaintextExportDenied", restrictedDenied)
                .put("restrictedPreviewFromEncryptedStream", true)
                .put("passed", selectionBounded && cleartextBounded && chatSummary.getString("mime") == "image/jpeg")
                .put("selectionPreviewBounded", selectionBounded)
                .put("onlinePhotoSmallQuality", true)
                .put("encryptedCacheMetadataReadable", chatSummary.getString("mime") == "image/jpeg")
                .put("decryptedChatPreviewBounded", cleartextBounded)
                .put("networkUsed", false)
                .put("pickerActivityRecreationTested", false)
        } finally {
            // Also deletes the probe account's SecureFile directory. File.delete only removes a
            // directory that is empty.
            source.delete(); encrypted?.delete(); opened?.delete(); rejected?.delete(); SecureFile.directory(context, account).delete()
        }
    }

    /**
     * Returns a single-line Base64 JPEG (quality 85) whose longer edge is at most 256 pixels. An
     * unreadable image throws IOException rather than returning null.
     */
    suspend fun avatar(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
        val image = bitmap(context, uri, 256) ?: throw IOException("无法读取这张图片")
        try {
            val output = ByteArrayOutputStream()
            check(image.compress(Bitmap.CompressFormat.JPEG, 85, output))
            Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        } finally { image.recycle() }
    }

}
