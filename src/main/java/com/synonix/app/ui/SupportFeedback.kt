/*
 * Provides the support-feedback helpers: reading an attachment's display name, building a
 * diagnostic JSON from a saved crash report, previewing feedback images, and uploading or
 * downloading attachments. All network calls go through supportRequest, which returns an
 * unfinished builder, and a fresh supportClient for each call, run blocking on the IO dispatcher.
 * Image data is capped at 10 MiB on both the preview and upload paths.
 */
package com.synonix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.synonix.app.data.serverUrl
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONObject

/**
 * Reads the first row's display-name column; a thrown error, a null cursor or an empty result all
 * fall back to the fixed label.
 */
fun supportFileName(c: Context, uri: Uri) =
    runCatching { c.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } }.getOrNull() ?: "附件"

fun supportDiagnostic(c: Context): JSONObject {
    // The crash file is parsed only if it exists and is under 16384 bytes, and bad JSON becomes
    // null, so no stack is kept.
    val crash = File(c.filesDir, "pending-crash.json"); val js = runCatching { if (crash.exists() && crash.length() < 16384) JSONObject(crash.readText()) else null }.getOrNull()
    // Keep only exception headers (without their messages) and stack frames, unindented, from the saved crash report
    val clean = (js?.optString("stack") ?: "").lineSequence().map { it.trim().substringBefore(": ") }.filter { Regex("(?:[a-zA-Z_$][\\w$]*\\.)+[\\w$]+(?:Exception|Error)").matches(it) || Regex("at [\\w.$]+\\([\\w.$ -]+:-?\\d+\\)").matches(it) }.take(120).joinToString("\n").take(8000)
    // Kind is "crash" only if some stack line survived filtering. For example, "Caused by:
    // x.YException: boom" cuts to "Caused by" and is dropped, while a tab-indented "at
    // a.B.c(B.kt:12)" is kept.
    return JSONObject().put("id", UUID.randomUUID().toString()).put("at", System.currentTimeMillis()).put("kind", if (clean.isBlank()) "manual" else "crash").put("version", c.packageManager.getPackageInfo(c.packageName, 0).versionName).put("model", Build.MANUFACTURER + " " + Build.MODEL).put("sdk", Build.VERSION.SDK_INT).put("stack", clean)
}

/**
 * Redirects are not followed, so a 3xx reaches callers as an unsuccessful response. The 90 s call
 * timeout bounds the whole exchange, body included.
 */
private fun supportClient() = OkHttpClient.Builder()
    .callTimeout(90, TimeUnit.SECONDS)
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .followRedirects(false)
    .build()

/**
 * The token is trimmed before use. Callers must still pick the HTTP method and call build().
 */
private fun supportRequest(route: String, token: String) = Request.Builder()
    .url(serverUrl("https://api.example/api/support/" + route))
    .header("Authorization", "Bearer " + token.trim())

@Composable
fun SupportImagePreview(uri: Uri? = null, remote: JSONObject? = null, token: String = "") {
    // Keyed on the uri string and the remote id, so the image reloads only when one of them
    // changes. It starts null, so nothing is drawn until decoding succeeds.
    val c = LocalContext.current; val bitmap = produceState<Bitmap?>(null, uri?.toString(), remote?.optString("id")) {
        value = runCatching {
            withContext(Dispatchers.IO) {
                // A local uri takes priority over the remote file. An HTTP failure, a size over
                // the limit or a decode failure all end as null through runCatching.
                val bytes = if (uri == null) supportClient().newCall(supportRequest("file?id=" + remote!!.getString("id"), token).get().build()).execute().use {
                    if (!it.isSuccessful) error("Check failed.")
                    it.body?.byteStream()?.use(::readSupportImage)
                } else c.contentResolver.openInputStream(uri)?.use(::readSupportImage)
                // A null body or stream yields no bitmap rather than an error.
                if (bytes == null) return@withContext null
                // Downsample by powers of two until both sides fit within 1600 px
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // This pass only fills outWidth and outHeight. For non-image bytes these are -1,
                // the loop is skipped and the real decode returns null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                // Example: 4000×3000 goes from sample 1 to 2 (2000 still too wide) to 4
                // (1000×750), then stops.
                while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) sample *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        }.getOrNull()
    }; var zoom by remember { mutableStateOf(false) }
    bitmap.value?.let { b ->
        Image(b.asImageBitmap(), "反馈图片预览", Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).clickable { zoom = true }, contentScale = ContentScale.Crop)
        if (zoom) Dialog(onDismissRequest = { zoom = false }) { Surface(shape = RoundedCornerShape(20.dp)) { Column { Image(b.asImageBitmap(), "反馈图片", Modifier.fillMaxWidth().heightIn(max = 440.dp), contentScale = ContentScale.Fit); TextButton({ zoom = false }) { Text("关闭") } } } }
    }
}

// Reads the whole stream, refusing anything over 10 MB
private fun readSupportImage(input: InputStream): ByteArray {
    val output = ByteArrayOutputStream(); val data = ByteArray(16384)
    // The check runs before each write, so at most 10485760 bytes are ever held.
    while (true) { val n = input.read(data); if (n < 0) break; if (output.size() + n > 10 * 1024 * 1024) error("Check failed."); output.write(data, 0, n) }
    return output.toByteArray()
}

suspend fun uploadSupportFile(c: Context, uri: Uri, token: String, id: String, onProgress: (Float) -> Unit) = withContext(Dispatchers.IO) {
    // Captured so that writeTo, which runs inside execute, can stop the upload with ensureActive
    // when the calling coroutine is cancelled.
    val operation = coroutineContext
    // Length is -1 when no descriptor is available, which OkHttp treats as an unknown length.
    val name = supportFileName(c, uri); val length = c.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
    // This early check covers only a known size. writeTo counts the real bytes again, because the
    // length may be unknown or wrong.
    if (length > 10 * 1024 * 1024) throw IllegalArgumentException("单个附件不能超过10 MB")
    val media = (c.contentResolver.getType(uri) ?: "application/octet-stream").toMediaType()
    val body = object : RequestBody() {
        override fun contentType() = media
        override fun contentLength() = length
        // Progress is reported only for a known length and on the IO thread. Example: length
        // 2,000,000, first 16384-byte read gives 0.0082.
        override fun writeTo(sink: BufferedSink) { c.contentResolver.openInputStream(uri)?.use { input -> val buf = ByteArray(16384); var sent = 0L; while (true) { operation.ensureActive(); val n = input.read(buf); if (n < 0) break; sent += n; if (sent > 10 * 1024 * 1024) throw IllegalArgumentException("单个附件不能超过10 MB"); sink.write(buf, 0, n); if (length > 0) onProgress(sent.toFloat() / length) } } ?: throw IllegalStateException("无法读取附件") }
    }
    supportClient().newCall(supportRequest("files?requestId=" + id + "&name=" + URLEncoder.encode(name, "UTF-8"), token).post(body).build()).execute().use {
        // An empty body parses as {}. On failure the server's "error" text is used if present. On
        // success a missing "file" object throws.
        val js = JSONObject(it.body?.string() ?: "{}"); if (!it.isSuccessful) error(js.optString("error", "附件上传失败"))
        js.getJSONObject("file")
    }
}

suspend fun downloadSupportFile(c: Context, uri: Uri, token: String, id: String) = withContext(Dispatchers.IO) {
    // Unlike the preview path, the id is URL-encoded here.
    supportClient().newCall(supportRequest("file?id=" + URLEncoder.encode(id, "UTF-8"), token).get().build()).execute().use { response ->
        if (!response.isSuccessful) error("附件下载失败（" + response.code + "）")
        // The output is opened in "w" mode. The result is the byte count from copyTo, and a null
        // body or a null output stream raises an error.
        response.body?.byteStream()?.use { input -> c.contentResolver.openOutputStream(uri, "w")?.use { input.copyTo(it) } ?: error("无法保存文件") } ?: error("附件内容为空")
    }
}
