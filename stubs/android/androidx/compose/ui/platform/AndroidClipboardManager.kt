/*
 * Stand-in for Compose on Android's clipboard: LocalClipboardManager backed by the system
 * ClipboardManager (the desktop default is the AWT clipboard, absent when headless).
 */
package androidx.compose.ui.platform

import android.content.ClipData
import android.content.Context
import androidx.compose.ui.text.AnnotatedString

class AndroidClipboardManager(context: Context) : ClipboardManager {
    private val clipboard = context.getSystemService(android.content.ClipboardManager::class.java)!!

    override fun setText(annotatedString: AnnotatedString) =
        clipboard.setPrimaryClip(ClipData.newPlainText("plain text", annotatedString.text))

    override fun getText(): AnnotatedString? =
        clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.let { AnnotatedString(it.toString()) }
}
