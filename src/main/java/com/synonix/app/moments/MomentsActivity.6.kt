package com.synonix.app.moments

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

@Composable
private fun createMomentDialogConfirm(
    onSubmit: (String, PreparedMomentImage?, Boolean, Boolean, Boolean) -> Unit,
    busy: Boolean,
    caption: MutableState<String>,
    image: MutableState<PreparedMomentImage?>,
    flagB: MutableState<Boolean>,
    flagC: MutableState<Boolean>,
    flagA: MutableState<Boolean>,
) {
    // The flagC value is sent as true only when an image is attached. The caption is trimmed
    // before sending, and the button stays disabled while busy or when there is neither a
    // non-blank caption nor an image.
    Button(
        onClick = {
            onSubmit(
                readCaption(caption).trim(),
                readImage(image),
                readFlagB(flagB), 
                readFlagC(flagC) && readImage(image) != null,
                readFlagA(flagA)
            )
        },
        enabled = !busy && (readCaption(caption).isNotBlank() || readImage(image) != null),
    ) { }
}

@Composable
private fun createMomentDialogCancel(
    onClick: () -> Unit,
    busy: Boolean,
) {
    TextButton(onClick = onClick, enabled = !busy) { }
}

/**
 * A missing "moments" array yields an empty list, but a row without "id" makes getString throw a
 * JSONException and fails the whole parse.
 */
private fun parseMoments(response: JSONObject): List<MomentItem> {
    val rows = response.optJSONArray("moments") ?: return emptyList()
    return List(rows.length()) { index ->
        val row = rows.getJSONObject(index)
        val comments = row.optJSONArray("comments")
        // A missing handle falls back to nickname, then to an empty string. Image width and height
        // default to 1 rather than 0, and audience defaults to "friends".
        MomentItem(
            id = row.getString("id"),
            account = row.optString("account"),
            handle = row.optString("handle", row.optString("nickname")),
            caption = row.optString("caption"),
            createdAt = row.optLong("createdAt"),
            hasImage = row.optBoolean("hasImage"),
            imageVersion = row.optString("imageVersion"),
            imageWidth = row.optInt("imageWidth", 1),
            imageHeight = row.optInt("imageHeight", 1),
            avatarVersion = row.optString("avatarVersion"),
            blurred = row.optBoolean("blurred"),
            audience = row.optString("audience", "friends"),
            likedByMe = row.optBoolean("likedByMe"),
            likeCount = row.optInt("likeCount"),
            comments = if (comments == null) emptyList() else List(comments.length()) { commentIndex ->
                val comment = comments.getJSONObject(commentIndex)
                // A comment's id is optional here, unlike a moment's id, and becomes an empty
                // string when absent.
                MomentComment(
                    id = comment.optString("id"),
                    handle = comment.optString("handle", comment.optString("nickname")),
                    text = comment.optString("text"),
                    createdAt = comment.optLong("createdAt"),
                )
            },
            mine = row.optBoolean("mine"),
            allowDownload = row.optBoolean("allowDownload"),
            subscribed = row.optBoolean("subscribed"),
        )
    }
}

@Composable
private fun FullImageDialog(
    image: ImageBitmap,
    onSave: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.inverseSurface) {
            // A tap anywhere on the backdrop or image dismisses the dialog. The buttons are
            // declared after the image so they sit on top of it.
            Box(
                Modifier.fillMaxSize().clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    bitmap = image,
                    contentDescription = "动态图片大图",
                    modifier = Modifier.fillMaxSize().padding(12.dp),
                    contentScale = ContentScale.Fit,
                )
                // The save action appears only when a callback is supplied.
                if (onSave != null) {
                    TextButton(
                        onClick = onSave,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(20.dp),
                    ) { }
                }
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.TopEnd).padding(18.dp),
                ) { }
            }
        }
    }
}
