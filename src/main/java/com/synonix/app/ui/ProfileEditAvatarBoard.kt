package com.synonix.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The profile's background board: a 2:1 preview of the saved board with the avatar's place marked,
 * and a dialog that picks a custom image, crops and saves it, and uploads it. The preview reads the
 * saved file again whenever revision changes (for example after a sync downloaded the board).
 */
@Composable
fun ProfileEditAvatarBoard(token: String, revision: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var saved by remember { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    val board by produceState<Bitmap?>(null, revision, saved) {
        value = withContext(Dispatchers.IO) {
            File(context.filesDir, "synonix_background_board").takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.absolutePath) }
        }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            status = "正在处理背景板"
            // The board is saved on this device first, so a failed upload still shows it here.
            runCatching {
                val prepared = prepareAndSaveProfileBoard(context, uri)
                saved++
                uploadProfileBoard(token, prepared)
            }.onSuccess { status = "背景板已更新" }.onFailure { status = it.message ?: "背景板更新失败" }
        }
    }
    Column(Modifier.fillMaxWidth()) {
        Surface(Modifier.fillMaxWidth().aspectRatio(2f), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.primaryContainer) {
            Box(Modifier.fillMaxWidth()) {
                board?.let { Image(it.asImageBitmap(), "背景板", Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
                // Marks where the avatar sits on the board.
                avatarBadgeBox()
                Surface(
                    Modifier.align(Alignment.BottomEnd).padding(12.dp),
                    shape = RoundedCornerShape(20.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                    content = `ComposableSingletons$ProfileEditAvatarBoardKt`.editBoardLabel
                )
            }
        }
        OutlinedButton(onClick = { editing = true }, modifier = Modifier.padding(top = 8.dp), enabled = token.isNotBlank(), content = pickBackgroundButton)
        if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall)
    }
    if (editing) {
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = { TextButton(onClick = { editing = false }, content = `ComposableSingletons$ProfileEditAvatarBoardKt`.doneButtonText) },
            dismissButton = { TextButton(onClick = { picker.launch("image/*") }, content = `ComposableSingletons$ProfileEditAvatarBoardKt`.pickImageButtonText) },
            text = { Text(status.ifBlank { "背景板裁成 720×360，保存在本机并同步到服务器。" }) }
        )
    }
}
