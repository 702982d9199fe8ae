package com.synonix.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.synonix.app.data.ApiClient
import com.synonix.app.data.serverUrl
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

private fun cloudClient() = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .build()

private fun cloudRequest(route: String, token: String) = Request.Builder()
    .url(serverUrl(ApiClient.BASE_URL) + "/api/cloud/" + route)
    .header("Authorization", "Bearer " + token.trim())

/** The server's {error} message of a failed answer, or the fallback. */
private fun Response.failure(fallback: String): Nothing =
    error(runCatching { JSONObject(body?.string().orEmpty()).optString("error") }.getOrNull()?.ifBlank { null } ?: "$fallback（$code）")

/**
 * Streams the picked file to the cloud drive under its display name; id makes a repeated request
 * the same upload. Answers the server's {file:{id, name, bytes, createdAt}}.
 */
suspend fun uploadCloudFile(context: Context, uri: Uri, token: String, id: String, onBytes: (Long, Long) -> Unit, onProgress: (Float) -> Unit): JSONObject =
    withContext(Dispatchers.IO) {
        var name = uri.lastPathSegment ?: "文件"
        // -1 when the length is unknown; the body is then sent without a fixed length.
        val size = Ref.LongRef().apply { element = -1L }
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
                if (it.moveToFirst()) {
                    name = it.getString(0) ?: name
                    if (!it.isNull(1)) size.element = it.getLong(1)
                }
            }
        }
        // The descriptor's length, when there is one, is more reliable than the reported size.
        runCatching { context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull()?.takeIf { it >= 0 }?.let { size.element = it }
        val body = CloudUploadBody(size, context, uri, coroutineContext, onBytes, onProgress)
        val route = "upload?requestId=" + URLEncoder.encode(id, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8")
        cloudClient().newCall(cloudRequest(route, token).post(body).build()).execute().use {
            if (!it.isSuccessful) it.failure("上传失败")
            JSONObject(it.body?.string() ?: "{}")
        }
    }

/** Writes the cloud file to the picked document, reporting the fraction done. */
suspend fun downloadCloudFile(context: Context, uri: Uri, file: CloudFile, token: String, onProgress: (Float) -> Unit) =
    withContext(Dispatchers.IO) {
        cloudClient().newCall(cloudRequest("download?id=" + URLEncoder.encode(file.id, "UTF-8"), token).get().build()).execute().use { response ->
            if (!response.isSuccessful) response.failure("下载失败")
            val input = response.body?.byteStream() ?: error("文件内容为空")
            context.contentResolver.openOutputStream(uri, "w")?.use { out ->
                val buffer = ByteArray(16 * 1024)
                var done = 0L
                while (true) {
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    done += read
                    if (file.bytes > 0) onProgress(done.toFloat() / file.bytes)
                }
            } ?: error("无法保存文件")
            onProgress(1f)
        }
    }
