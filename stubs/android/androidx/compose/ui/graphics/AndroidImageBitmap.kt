/* Stand-in for the Android Bitmap.asImageBitmap(): copies the pixels into a Skia image. */
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ImageInfo

/**
 * Copies the pixels into a new Skia bitmap, so later changes to this Bitmap don't show. On Android
 * the result wraps the same Bitmap.
 */
fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    val bytes = ByteArray(pixels.size * 4)
    pixels.forEachIndexed { i, argb ->
        bytes[i * 4] = (argb and 0xff).toByte()
        bytes[i * 4 + 1] = (argb shr 8 and 0xff).toByte()
        bytes[i * 4 + 2] = (argb shr 16 and 0xff).toByte()
        bytes[i * 4 + 3] = (argb ushr 24).toByte()
    }
    val skia = org.jetbrains.skia.Bitmap()
    skia.allocPixels(ImageInfo.makeN32(width, height, ColorAlphaType.UNPREMUL))
    skia.installPixels(bytes)
    return skia.asComposeImageBitmap()
}
