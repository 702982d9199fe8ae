/*
 * Streams a content URI into an OkHttp request body in 16 KB chunks, reporting bytes and progress
 * after each chunk. Length comes from a shared LongRef the caller fills, and cancelling the given
 * coroutine context stops the copy between chunks.
 */
package com.synonix.app.ui

import android.content.Context
import android.net.Uri

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.ensureActive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

import okio.BufferedSink

internal class CloudUploadBody(
	private val size: Ref.LongRef,
	private val context: Context,
	private val uri: Uri,
	private val operation: CoroutineContext,
	private val onBytes: (Long, Long) -> Unit,
	private val onProgress: (Float) -> Unit,
) : RequestBody() {
	override fun contentType() = "application/octet-stream".toMediaType()
	override fun contentLength() = size.element
	override fun writeTo(sink: BufferedSink) {
		context.contentResolver.openInputStream(uri)?.use { input ->
			val buffer = ByteArray(16 * 1024)
			var current = 0L
			while (true) {
				operation.ensureActive()
				val read = input.read(buffer)
				if (read < 0) break
				current += read
				// The running total is checked, so an oversized file fails mid-stream even when
				// its size was unknown.
				require(current <= 500_000_000L) { "单个文件最大 0.5 GB（500 MB）" }
				sink.write(buffer, 0, read)
				onBytes(current, size.element)
				// Skipped when size is zero or negative; for example, 8 MB of 32 MB reports 0.25.
				if (size.element > 0L) onProgress(current.toFloat() / size.element)
			}
		} ?: error("无法读取文件")
	}
}
