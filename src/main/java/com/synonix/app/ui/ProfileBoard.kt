/*
 * Turns a picked image into a 720x360 JPEG board, stores it in app files with display preferences,
 * and syncs it with a remote profile endpoint. The Uri entry decodes on IO, then the private
 * overload crops, picks a text colour from sampled brightness, compresses and saves. Re-upload
 * reprocesses the stored file before sending it. Download skips work when the saved cloud_version
 * matches and the file exists; otherwise it overwrites the file and preferences.
 */
package com.synonix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun prepareAndSaveProfileBoard(context: Context, uri: Uri): PreparedBoard = withContext(Dispatchers.IO) {
    val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: error("无法读取所选图片")
    prepareAndSaveProfileBoard(context, source)
}

private fun prepareAndSaveProfileBoard(context: Context, raw: Bitmap): PreparedBoard {
    // The larger ratio makes both sides cover 720x360. For example, 1000x1000 gives max(0.72,
    // 0.36) = 0.72, so the image becomes 720x720 and is then cropped at y = 180.
    val scale = maxOf(720f / raw.width, 360f / raw.height)
    val scaled = Bitmap.createScaledBitmap(
        raw,
        (raw.width * scale).toInt().coerceAtLeast(720),
        (raw.height * scale).toInt().coerceAtLeast(360),
        true
    )
    val x = ((scaled.width - 720) / 2).coerceAtLeast(0)
    val y = ((scaled.height - 360) / 2).coerceAtLeast(0)
    val board = Bitmap.createBitmap(scaled, x, y, 720, 360)
    // Only intermediates that are distinct objects from the result are recycled, because the scale
    // and crop steps can return the same instance.
    if (scaled !== raw && scaled !== board) scaled.recycle()
    if (raw !== board && !raw.isRecycled) raw.recycle()
    val dark = profileBoardUsesLightText(board)
    // Quality tries 82, 76, and so on down to 46, which is seven attempts. The loop ends early
    // once the output is 160 KiB or less, and the check below throws if even quality 46 is too
    // large.
    var quality = 82
    var output: ByteArray
    do {
        output = ByteArrayOutputStream().use { stream ->
            board.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            stream.toByteArray()
        }
        quality -= 6
    } while (output.size > 160 * 1024 && quality >= 46)
    check(output.size <= 160 * 1024) { "图片压缩后仍过大，请选择内容较简单的图片" }
    val file = File(context.filesDir, "synonix_background_board")
    val temp = File(context.filesDir, "synonix_background_board.tmp")
    // The bytes go to a temp file first and are renamed into place. If the rename fails, the
    // target is written directly and the temp file is removed.
    temp.writeBytes(output)
    if (file.exists()) file.delete()
    if (!temp.renameTo(file)) { file.writeBytes(output); temp.delete() }
    // text_light holds the brightness result, and revision changes on every save.
    context.getSharedPreferences("synonix_background_board", Context.MODE_PRIVATE).edit()
        .putString("style", "自定义")
        .putBoolean("text_light", dark)
        .putLong("revision", System.currentTimeMillis())
        .apply()
    board.recycle()
    return PreparedBoard(output, dark, 720, 360)
}

suspend fun uploadProfileBoard(token: String, board: PreparedBoard) {
    // A blank token returns without sending anything.
    if (token.isBlank()) return
    liveApiRequest(
        "profile",
        token,
        JSONObject().put("board", Base64.encodeToString(board.bytes, Base64.NO_WRAP))
            .put("boardDark", board.dark)
    )
}

suspend fun uploadSavedProfileBoard(context: Context, token: String) = withContext(Dispatchers.IO) {
    if (token.isBlank()) return@withContext
    val file = File(context.filesDir, "synonix_background_board")
    if (!file.exists()) return@withContext
    val bitmap = android.graphics.BitmapFactory.decodeFile(file.absolutePath) ?: return@withContext
    // This repeats the full crop and compress on the stored JPEG, which also rewrites the file and
    // preferences.
    val prepared = prepareAndSaveProfileBoard(context, bitmap)
    uploadProfileBoard(token, prepared)
}

suspend fun downloadProfileBoard(
    context: Context,
    account: String,
    token: String,
    expectedVersion: String
) = withContext(Dispatchers.IO) {
    if (account.isBlank() || token.isBlank() || expectedVersion.isBlank()) return@withContext
    val preferences = context.getSharedPreferences("synonix_background_board", Context.MODE_PRIVATE)
    if (preferences.getString("cloud_version", "") == expectedVersion &&
        File(context.filesDir, "synonix_background_board").exists()
    ) return@withContext
    val response = liveApiRequest(
        "profile/board?account=${URLEncoder.encode(account, "UTF-8")}",
        token
    )
    // Downloaded bytes are written unchanged, with no resize or size check. A missing dark flag is
    // stored as false.
    val bytes = Base64.decode(response.getString("board"), Base64.DEFAULT)
    val file = File(context.filesDir, "synonix_background_board")
    file.writeBytes(bytes)
    preferences.edit()
        .putString("style", "自定义")
        .putString("cloud_version", expectedVersion)
        .putBoolean("text_light", response.optBoolean("dark", false))
        .putLong("revision", System.currentTimeMillis())
        .apply()
}

/**
 * This averages Rec. 709 luma over a sparse grid covering x 24–94% and y 12–90% of the image. For
 * 720x360, columns run from 172 to 676 in steps of 14, and rows from 43 to 324 in steps of 15.
 */
fun profileBoardUsesLightText(bitmap: Bitmap): Boolean {
    val left = (bitmap.width * 0.24f).toInt().coerceIn(0, bitmap.width - 1)
    val right = (bitmap.width * 0.94f).toInt().coerceIn(left + 1, bitmap.width)
    val top = (bitmap.height * 0.12f).toInt().coerceIn(0, bitmap.height - 1)
    val bottom = (bitmap.height * 0.90f).toInt().coerceIn(top + 1, bitmap.height)
    var sum = 0.0
    var count = 0
    for (y in top until bottom step maxOf(1, (bottom - top) / 18)) {
        for (x in left until right step maxOf(1, (right - left) / 36)) {
            val color = bitmap.getPixel(x, y)
            sum += 0.2126 * Color.red(color) + 0.7152 * Color.green(color) + 0.0722 * Color.blue(color)
            count++
        }
    }
    // An empty sample counts as white (255), which gives false. An average below 158 means a dark
    // background, so light text is used.
    return (if (count == 0) 255.0 else sum / count) < 158.0
}
