/*
 * Animates a GIF by redrawing about every 33 ms, picking the frame from time since construction,
 * looped over its duration, scaled to fit and centred.
 */
package com.synonix.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Movie
import android.os.SystemClock
import android.view.View

class GifMovieView(context: Context, bytes: ByteArray) : View(context) {
    init { setLayerType(LAYER_TYPE_SOFTWARE, null) }
    private val movie = Movie.decodeByteArray(bytes, 0, bytes.size)
    private val start = SystemClock.uptimeMillis()
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val source = movie ?: return
        if (source.width() <= 0 || source.height() <= 0) return
        // Fits both sides: 100x50 in a 300x300 view gives factor 3, drawn 300x150 and shifted 75
        // down.
        val factor = minOf(width.toFloat() / source.width(), height.toFloat() / source.height())
        canvas.save()
        canvas.translate((width - source.width() * factor) / 2, (height - source.height() * factor) / 2)
        canvas.scale(factor, factor)
        // A zero duration falls back to 1000 ms, so the modulo never divides by zero.
        val duration = source.duration().takeIf { it > 0 } ?: 1_000
        source.setTime(((SystemClock.uptimeMillis() - start) % duration).toInt())
        source.draw(canvas, 0f, 0f)
        canvas.restore()
        // Redrawing continues only while the view is shown.
        if (isShown) postInvalidateDelayed(33)
    }
}
