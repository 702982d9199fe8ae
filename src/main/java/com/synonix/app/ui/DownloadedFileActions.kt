/*
 * Checks a downloaded file's stored URI and launches a share, folder-picker or view activity for
 * it, returning null on success or a message on failure. The whole body runs inside runCatching,
 * so every thrown exception, including the deliberate ones for bad URIs or missing files, becomes
 * the returned string. The MIME type is resolved once and reused by the share and view intents.
 */
package com.synonix.app.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap

internal fun downloadedFileAction(context: Context, job: CloudDownload, action: String): String? {
    return runCatching {
        val uri = Uri.parse(job.uri)
        // Only content URIs pass; any other scheme becomes an error message.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            throw IllegalArgumentException("无法访问此文件，请重新下载并选择保存位置")
        }
        // Opening and immediately closing a read descriptor confirms the file is still reachable;
        // a null descriptor is turned into an error.
        context.contentResolver.openFileDescriptor(uri, "r")?.use { } ?: throw IllegalStateException("文件已移动或删除，请重新下载")
        // The resolver's type wins unless it is the generic octet-stream; otherwise the lowercased
        // extension is looked up, so "report.PDF" is looked up as "pdf".
        val mimeType = context.contentResolver.getType(uri)
            ?.takeIf { it != "application/octet-stream" }
            ?: MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(job.file.name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        // Any action other than "share" or "folder" opens the file for viewing.
        val intent = when (action) {
            "share" -> Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                clipData = ClipData.newUri(context.contentResolver, job.file.name, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }.let { Intent.createChooser(it, "分享文件") }
            "folder" -> Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            else -> Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                clipData = ClipData.newUri(context.contentResolver, job.file.name, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }.let { Intent.createChooser(it, "打开文件") }
        }
        try {
            context.startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            // Only the folder action falls back; share and view failures reach the mapping below.
            if (action != "folder") throw error
            // Retry the document picker without the read-permission flag
            context.startActivity(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
            })
        }
    }.exceptionOrNull()?.let {
        // A missing handler gets a fixed message; other errors give their own message or a generic
        // fallback.
        when (it) {
            is ActivityNotFoundException -> "设备没有可处理此文件的应用"
            else -> it.message ?: "无法打开文件"
        }
    }
}
