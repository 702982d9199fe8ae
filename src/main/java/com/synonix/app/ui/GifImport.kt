/*
 * Copies a GIF from a content Uri into dir after checking count, size, format, decodability and
 * pixel size, naming it by content hash so identical GIFs share one file.
 */
package com.synonix.app.ui

import android.content.Context
import android.graphics.Movie
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.security.MessageDigest

suspend fun importGifFile(context: Context, uri: Uri, dir: File, files: MutableState<List<File>>) {
    // The limit counts the caller's list, so a duplicate GIF is still refused at 50.
    if (files.value.size >= 50) throw IllegalStateException("最多保存 50 个表情")
    val data = (context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("无法读取 GIF"))
        .use { it.limitedGifBytes() }
    check(data.size <= 2 * 1024 * 1024 && isGifBytes(data)) { "请选择不超过 2 MB 的 GIF" }
    // Decoding proves the bytes parse and supplies the dimensions checked next.
    val frame = Movie.decodeByteArray(data, 0, data.size) ?: throw IllegalStateException("GIF 文件损坏")
    check(frame.width() <= 2048 && frame.height() <= 2048) { "GIF 尺寸不能超过 2048 像素" }
    // Stored under the SHA-256 hex of its content
    File(dir, "${MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }}.gif")
        .writeBytes(data)
}
