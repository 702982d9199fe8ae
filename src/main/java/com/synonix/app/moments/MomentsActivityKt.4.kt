package com.synonix.app.moments

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.synonix.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun momentCardLambda1(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun momentCardLambda2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun momentCardLambda4(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun momentCardLambda5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun momentCardLambda7(state: MutableState<String>): String {
    return state.value
}
private fun momentCardLambda10(state: MutableState<Boolean>): Boolean {
    return state.value
}
internal fun momentCardLambda11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun momentCardLambda13(state: MutableState<String>): String {
    return state.value
}
private fun momentCardLambda16(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun momentCardLambda17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun momentCardLambda19(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun momentCardLambda20(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
// The first tap only arms the flag; the action runs on the next tap.
private fun momentCardLambda23_0_0_0_0(
    onInterpret: () -> Unit,
    armed: MutableState<Boolean>
) {
    // This function never clears the flag, so after the first tap every later tap runs
    // onInterpret.
    if (!momentCardLambda1(armed)) {
        momentCardLambda2(armed, true)
    } else {
        onInterpret.invoke()
    }
}
private fun momentCardLambda23_6_0(
    scope: CoroutineScope,
    loadLanguageOptions: Function2<*, *, *>,
    showLanguageMenu: MutableState<Boolean>,
    preferredTranslateLanguage: MutableState<String?>,
    translateLanguageOptions: MutableState<List<String>>) {
    // The refresh runs in a coroutine so the click handler returns at once; it is cancelled with
    // the scope's composition.
    scope.launch {
        refreshTranslateLanguages(loadLanguageOptions, showLanguageMenu, preferredTranslateLanguage, translateLanguageOptions)
    }
}
private fun momentCardLambda25_0_0(
    onDelete: (() -> Unit)?,
    showMenu: MutableState<Boolean>
) {
    // The menu is closed even when onDelete is null, so the tap never leaves it open.
    momentCardLambda17(showMenu, false)
    if (onDelete != null) {
        onDelete.invoke()
    }
}
private fun momentCardLambda29_0_0_0(
    onToggleDownload: (Boolean) -> Unit,
    item: MomentItem,
    showVisibilityMenu: MutableState<Boolean>
) {
    // The new value is the inverse of the item's current allowDownload; the item itself is not
    // changed here.
    onToggleDownload(!item.allowDownload)
    momentCardLambda20(showVisibilityMenu, false)
}
private fun momentCardLambda29_0_2_0(
    onVisibilityChange: ((String) -> Unit)?,
    showVisibilityMenu: MutableState<Boolean>
) {
    // The menu closes whether or not a callback is given; "public" is the value passed on.
    momentCardLambda20(showVisibilityMenu, false)
    if (onVisibilityChange != null) {
        onVisibilityChange("public")
    }
}
private fun momentCardLambda29_0_3_0(
    onVisibilityChange: ((String) -> Unit)?,
    showVisibilityMenu: MutableState<Boolean>
) {
    // Same order as the public choice, passing "friends".
    momentCardLambda20(showVisibilityMenu, false)
    if (onVisibilityChange != null) {
        onVisibilityChange("friends")
    }
}
private fun createMomentDialogLambda1(state: MutableState<String>): String {
    return state.value
}
internal fun createMomentDialogLambda4(state: MutableState<PreparedMomentImage?>): PreparedMomentImage? {
    return state.value
}
private fun createMomentDialogLambda7(state: MutableState<String>): String {
    return state.value
}
private fun createMomentDialogLambda10(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun createMomentDialogLambda11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun createMomentDialogLambda13(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun createMomentDialogLambda14(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun createMomentDialogLambda16(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun createMomentDialogLambda17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun createMomentDialogLambda18_0(
    scope: CoroutineScope,
    context: Context,
    selectedImage: MutableState<PreparedMomentImage?>,
    imageStatus: MutableState<String>,
    uri: Uri?) {
    // A null uri means the picker was cancelled; the current image and status stay as they were.
    if (uri == null) return
    // The scope comes from rememberCoroutineScope, so a load still running is cancelled if the
    // dialog leaves composition.
    scope.launch {
        loadPickedImage(context, uri, selectedImage, imageStatus)
    }
}
@Composable
private fun CreateMomentDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    onPublish: (String, PreparedMomentImage?, Boolean, Boolean, Boolean) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every field starts empty or false and is held only while the dialog is composed; reopening
    // it starts a fresh draft.
    val text = remember { mutableStateOf("") }
    val selectedImage = remember { mutableStateOf<PreparedMomentImage?>(null) }
    val imageStatus = remember { mutableStateOf("") }
    val allowDownload = remember { mutableStateOf(false) }
    val friendsOnly = remember { mutableStateOf(false) }
    val mentionAll = remember { mutableStateOf(false) }
    val imagePicker = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri ->
            createMomentDialogLambda18_0(scope, context, selectedImage, imageStatus, uri)
        }
    // Outside taps and back presses are ignored while busy, so the dialog can't close mid-publish;
    // the dismiss button receives busy too.
    AlertDialog(onDismissRequest = { if (!busy) onDismiss() }, confirmButton = { createMomentDialogLambda20(onPublish, busy, text, selectedImage, friendsOnly, mentionAll, allowDownload) }, dismissButton = { createMomentDialogLambda21(onDismiss, busy) }, title = { Text(stringResource(R.string.moments_create_title)) }, text = { createMomentDialogLambda22(imagePicker, text, imageStatus, allowDownload, friendsOnly, mentionAll, selectedImage) }, shape = RoundedCornerShape(28.dp))
}
