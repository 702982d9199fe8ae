package com.synonix.app.moments

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.synonix.app.ui.liveApiFreshRequest
import com.synonix.app.ui.liveApiRequest
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun readQuery(state: MutableState<String>): String = state.value

private fun readMoments(state: MutableState<List<MomentItem>>): List<MomentItem> = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearchText(state: MutableState<String>): String = state.value

private fun readDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readScope(state: MutableState<String>): String = state.value

private fun readPreview(state: MutableState<String>): String = state.value

private fun readTarget(state: MutableState<String>): String = state.value

fun readId(state: MutableState<String?>): String? = state.value

private fun readPending(state: MutableState<String>): String = state.value

fun readSelected(state: MutableState<String>): String = state.value

private fun readMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDraftText(state: MutableState<String>): String = state.value

private fun readConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readImageChoices(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = state.value

private fun readSaveTarget(state: MutableState<MomentItem?>): MomentItem? = state.value

private fun readCaption(state: MutableState<String>): String = state.value

// Result of the document picker: saves the selected moment's image to the chosen location.
private fun onSaveImagePicked(
    scope: CoroutineScope,
    saveTargetState: MutableState<MomentItem?>,
    savingState: MutableState<Boolean>,
    context: Context,
    noticeState: MutableState<String>,
    uri: Uri?,
) {
    val item = readSaveTarget(saveTargetState)
    // Nothing is saved when the picker returns no uri or no save target is set.
    if (uri != null && item != null) {
        scope.launch { saveImage(item, savingState, context, uri, noticeState) }
    }
}

private fun readPreviewBitmap(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value

// Cache key: account, scope, author and, when a moment id is set, that id.
private fun pageKey(
    author: String,
    id: String,
    queryState: MutableState<String>,
    scopeState: MutableState<String>,
    idState: MutableState<String?>,
): String = readQuery(queryState) + "|" + readScope(scopeState) + "|" + author + "|" +
    (if (readId(idState) == null) "" else id)

private suspend fun refresh(
    queryState: MutableState<String>,
    author: String,
    id: String,
    scopeState: MutableState<String>,
    idState: MutableState<String?>,
    momentsState: MutableState<List<MomentItem>>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    force: Boolean = false,
) {
    // A blank query returns before loading or error state is touched.
    if (readQuery(queryState).isBlank()) return
    if (!force) {
        // A cached page is shown without any request, even if stale; only force skips this lookup
        // and always reaches the network.
        val cached = MomentsPageMemory.pages[pageKey(author, id, queryState, scopeState, idState)]
        if (cached != null) {
            setMoments(momentsState, cached)
            writeLoading(loadingState, false)
            writeError(errorState, "")
            return
        }
    }
    // The spinner shows only when the list is empty, so a reload keeps the current moments on
    // screen.
    writeLoading(loadingState, readMoments(momentsState).isEmpty())
    writeError(errorState, "")
    val result = runCatching {
        // scope is sent only when both id and author are blank, otherwise "all"; id is added only
        // when idState is non-null. For example, id "" and author "a b" give
        // "scope=all&author=a+b".
        val query = "scope=" +
            (if (id.isBlank() && author.isBlank()) readScope(scopeState) else "all") +
            (if (id.isBlank() || readId(idState) == null) "" else "&id=" + URLEncoder.encode(id, "UTF-8")) +
            (if (author.isBlank()) "" else "&author=" + URLEncoder.encode(author, "UTF-8"))
        val json = if (force) liveApiFreshRequest(
            "moments?" + query,
            readQuery(queryState),
        ) else liveApiRequest("moments?" + query, readQuery(queryState))
        parseMoments(json)
    }
    result.getOrNull()?.let {
        setMoments(momentsState, it)
        // Keep the page cache small by dropping it once it grows past 24 entries.
        if (MomentsPageMemory.pages.size > 24) MomentsPageMemory.pages.clear()
        // The store comes after the clear above, so the page just loaded always stays cached.
        MomentsPageMemory.pages[pageKey(author, id, queryState, scopeState, idState)] = it
    }
    // On failure the previous moments stay in place; loading is reset on both paths.
    result.exceptionOrNull()?.let { writeError(errorState, it.message ?: "动态加载失败") }
    writeLoading(loadingState, false)
}

private suspend fun mutate(
    queryState: MutableState<String>,
    author: String,
    id: String,
    scopeState: MutableState<String>,
    idState: MutableState<String?>,
    momentsState: MutableState<List<MomentItem>>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    path: String,
    body: JSONObject,
) {
    val result = runCatching { liveApiRequest(path, readQuery(queryState), body) }
    if (result.isSuccess) {
        // Every cached page is dropped, not just this key, so later non-forced refreshes of any
        // page also reload.
        MomentsPageMemory.pages.clear()
        refresh(queryState, author, id, scopeState, idState, momentsState, loadingState, errorState, force = true)
    }
    // Only a failed request lands here; a failed refresh writes its own error.
    result.exceptionOrNull()?.let { writeError(errorState, it.message ?: "操作失败，请重试") }
}
