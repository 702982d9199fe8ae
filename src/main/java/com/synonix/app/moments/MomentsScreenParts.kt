/*
 * Helpers for a moments feed screen built with Jetpack Compose, all driven by MutableState holders
 * that callers pass in. Moment lists load through refresh, which serves a page from
 * MomentsPageMemory.pages under a key built by pageKey and otherwise requests "moments?" with a
 * scope, id and author query before caching the result. mutate sends a change, clears the whole
 * cache and forces a refresh. The tab bar, the back action and section exit each clear the list
 * before launching refresh, so the loading flag is raised again. The rest are the summary card,
 * menu and tap handlers, and the state for the create-moment dialog.
 */
package com.synonix.app.moments

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.synonix.app.R
import com.synonix.app.ui.liveApiFreshRequest
import com.synonix.app.ui.liveApiRequest
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Thin accessors over MutableState.value. A read through one of these inside composition still
 * goes through .value, so it is tracked like a direct read.
 */
fun readToken(state: MutableState<String>): String = state.value

private fun readMoments(state: MutableState<List<MomentItem>>): List<MomentItem> = state.value

private fun setMoments(state: MutableState<List<MomentItem>>, value: List<MomentItem>) {
    state.value = value
}

private fun writeError(state: MutableState<String>, value: String) {
    state.value = value
}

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

internal fun readCaption(state: MutableState<String>): String = state.value

// Result of the document picker: saves the selected moment's image to the chosen location.
internal fun onSaveImagePicked(
    scope: CoroutineScope,
    saveTargetState: MutableState<MomentItem?>,
    tokenState: MutableState<String>,
    context: Context,
    noticeState: MutableState<String>,
    uri: Uri?,
) {
    // The target is read once, before the coroutine starts, so the item saved is the one selected
    // when the picker returned. A null uri, such as a cancelled picker, or no selected target does
    // nothing.
    val item = readSaveTarget(saveTargetState)
    if (uri != null && item != null) {
        scope.launch { saveMomentImage(item, tokenState, context, uri, noticeState) }
    }
}

private fun readPreviewBitmap(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value

// Cache key: account, scope, author and, when a moment id is set, that id.
private fun pageKey(
    author: String,
    id: String,
    tokenState: MutableState<String>,
    scopeState: MutableState<String>,
    idState: MutableState<String?>,
): String = readToken(tokenState) + "|" + readScope(scopeState) + "|" + author + "|" +
    (if (readId(idState) == null) "" else id)

/**
 * Fills momentsState for the given scope, author and id. Unless force is set, it first tries the
 * in-memory page cache. On a miss or a forced reload it fetches, parses and caches the list.
 * Errors go into errorState and the earlier list stays in place.
 */
internal suspend fun refresh(
    tokenState: MutableState<String>,
    author: String,
    id: String,
    scopeState: MutableState<String>,
    idState: MutableState<String?>,
    momentsState: MutableState<List<MomentItem>>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    force: Boolean = false,
) {
    // A blank token returns before loading or error state is touched.
    if (readToken(tokenState).isBlank()) return
    // Cache hit path: with token "t", scope "public", no author and a null idState, the key is
    // "t|public||". If that key is stored, the list is shown at once, loading and error are
    // cleared, and no request is made.
    if (!force) {
        val cached = MomentsPageMemory.pages[pageKey(author, id, tokenState, scopeState, idState)]
        if (cached != null) {
            setMoments(momentsState, cached)
            writeLoading(loadingState, false)
            writeError(errorState, "")
            return
        }
    }
    // The blocking loader is raised only when nothing is on screen yet. A refresh over an existing
    // list keeps it visible and updates it in place. Callers that want the loader empty the list
    // first.
    writeLoading(loadingState, readMoments(momentsState).isEmpty())
    writeError(errorState, "")
    val result = runCatching {
        // Worked cases: with no id or author and scope "friends", the query is "scope=friends".
        // With author "bob" it becomes "scope=all&author=bob". The id is appended only when the id
        // argument is non-blank and idState holds a value. Values are form-encoded as UTF-8, so a
        // space becomes "+".
        val query = "scope=" +
            (if (id.isBlank() && author.isBlank()) readScope(scopeState) else "all") +
            (if (id.isBlank() || readId(idState) == null) "" else "&id=" + URLEncoder.encode(id, "UTF-8")) +
            (if (author.isBlank()) "" else "&author=" + URLEncoder.encode(author, "UTF-8"))
        // Only a forced refresh goes through liveApiFreshRequest; every other load uses
        // liveApiRequest with the same path and token.
        val json = if (force) liveApiFreshRequest(
            "moments?" + query,
            readToken(tokenState),
        ) else liveApiRequest("moments?" + query, readToken(tokenState))
        parseMoments(json)
    }
    // The cache key is built again here, after the request returns, from the current token, scope
    // and idState values.
    result.getOrNull()?.let {
        setMoments(momentsState, it)
        // Keep the page cache small by dropping it once it grows past 24 entries.
        if (MomentsPageMemory.pages.size > 24) MomentsPageMemory.pages.clear()
        MomentsPageMemory.pages[pageKey(author, id, tokenState, scopeState, idState)] = it
    }
    // On failure the previous moments stay in place; loading is reset on both paths. A
    // cancellation is rethrown, not shown.
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it; writeError(errorState, it.message ?: "动态加载失败") }
    writeLoading(loadingState, false)
}

/**
 * Sends body to path with the current token. Only on success does it clear every cached page and
 * reload the current view with force. On failure the message goes into errorState and the list is
 * not reloaded.
 */
internal suspend fun mutate(
    tokenState: MutableState<String>,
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
    val result = runCatching { liveApiRequest(path, readToken(tokenState), body) }
    if (result.isSuccess) {
        // All pages are dropped, not just the current key, so no scope or author page is later
        // served from the cache as it was before the change.
        MomentsPageMemory.pages.clear()
        refresh(tokenState, author, id, scopeState, idState, momentsState, loadingState, errorState, force = true)
    }
    result.exceptionOrNull()?.let { writeError(errorState, it.message ?: "操作失败，请重试") }
}

// Loads the muted authors as (account, handle) pairs; a failure is shown as the load error.
internal suspend fun momentsScreenLoadMuted(
    loginToken: MutableState<String>,
    mutedAuthors: MutableState<List<Pair<String, String>>>,
    mutedLoaded: MutableState<Boolean>,
    loadError: MutableState<String>,
) {
    runCatching {
        val json = liveApiRequest("moments/muted-authors", loginToken.value)
        val array = json.optJSONArray("authors")
        // A missing "authors" array gives an empty list. Each entry needs "account", and a missing
        // one throws into onFailure. The handle falls back to the account when absent.
        val authors = List(array?.length() ?: 0) { i ->
            val author = array!!.getJSONObject(i)
            author.getString("account") to author.optString("handle", author.getString("account"))
        }
        mutedAuthors.value = authors
        // The loaded flag is set only after a full parse succeeds. A failure leaves it and the
        // earlier muted list as they were.
        mutedLoaded.value = true
    }.onFailure { loadError.value = it.message ?: "加载失败" }
}

// Leaves the open section, restores the saved tab and reloads the feed.
internal fun momentsScreenLeaveSection(
    scope: CoroutineScope,
    section: MutableState<String>,
    savedTab: MutableState<String>,
    tab: MutableState<String>,
    items: MutableState<List<MomentItem>>,
    loginToken: MutableState<String>,
    author: String,
    initialMoment: String,
    selectedId: MutableState<String?>,
    loading: MutableState<Boolean>,
    loadError: MutableState<String>,
) {
    // Clearing items before the reload makes refresh raise the loading flag, since it shows the
    // loader only for an empty list. tab is then passed to refresh as the scope state.
    section.value = ""
    tab.value = savedTab.value
    items.value = emptyList()
    // This is a normal, non-forced refresh, so a cached page for the restored tab can show at once
    // without a request.
    scope.launch {
        refresh(
            loginToken,
            author,
            initialMoment,
            tab,
            selectedId,
            items,
            loading,
            loadError,
        )
    }
}

@Composable
internal fun RowScope.momentsScreenNavBarItems(
    scope: CoroutineScope,
    author: String,
    initialMoment: String,
    tab: MutableState<String>,
    mode: MutableState<String>,
    items: MutableState<List<MomentItem>>,
    loginToken: MutableState<String>,
    selectedId: MutableState<String?>,
    loading: MutableState<Boolean>,
    loadError: MutableState<String>,
) {
    // Each key is also the scope value: selecting a tab writes it into tab, which refresh reads as
    // the scope.
    listOf("public" to "广场", "friends" to "好友圈", "mine" to "我的").forEach { (key, label) ->
        val selected = tab.value == key
        // The click lambda is rebuilt only when key, scope, author or initialMoment change. The
        // state holders it writes are the ones captured when it was built.
        val click: () -> Unit = remember(key, scope, author, initialMoment) {
            {
                // Leaving any mode and emptying the list before the reload brings up the loading
                // indicator for the newly chosen tab.
                mode.value = ""
                tab.value = key
                items.value = emptyList()
                scope.launch {
                    refresh(
                        loginToken,
                        author,
                        initialMoment,
                        tab,
                        selectedId,
                        items,
                        loading,
                        loadError,
                    )
                }
                Unit
            }
        }
        NavigationBarItem(
            selected = selected,
            onClick = click,
            icon = {
                val icon = when (key) {
                    "public" -> Icons.Rounded.Public
                    "friends" -> Icons.Rounded.Groups
                    else -> Icons.Rounded.Person
                }
                Icon(icon, contentDescription = null)
            },
            label = { Text(label) },
        )
    }
}

@Composable
internal fun momentsScreenTitle(author: String, authorName: String, feed: MutableState<String>) {
    // A non-blank author always wins over the feed value, and authorName is used only when it is
    // non-blank. Without an author, unknown feed values fall through to the default title.
    val title = when {
        author.isNotBlank() -> "${if (authorName.isNotBlank()) authorName else author}的动态"
        else -> when (feed.value) {
            "inbox" -> "站内信"
            "commented" -> "评论"
            "liked" -> "我的赞"
            else -> "动态"
        }
    }
    Text(title, fontWeight = FontWeight.SemiBold)
}

/**
 * Back works in layers. An open moment is closed first. Failing that, an open section is left and
 * its saved tab restored. Only at the top level is onBack called, so one press undoes one level.
 */
internal fun momentsScreenBackAction(
    onBack: () -> Unit,
    selectedId: MutableState<String?>,
    section: MutableState<String>,
    scope: CoroutineScope,
    savedTab: MutableState<String>,
    tab: MutableState<String>,
    items: MutableState<List<MomentItem>>,
    loginToken: MutableState<String>,
    author: String,
    initialMoment: String,
    loading: MutableState<Boolean>,
    loadError: MutableState<String>,
) {
    when {
        selectedId.value != null -> {
            selectedId.value = null
        }
        section.value.isNotBlank() -> {
            // section is the section that gets cleared, and tab takes savedTab's value before the
            // reload.
            momentsScreenLeaveSection(
                scope,
                section,
                savedTab,
                tab,
                items,
                loginToken,
                author,
                initialMoment,
                selectedId,
                loading,
                loadError,
            )
        }
        else -> onBack()
    }
}

@Composable
internal fun MomentSummary(item: MomentItem, bitmap: ImageBitmap?, onOpen: () -> Unit, onLike: () -> Unit, onLoad: () -> Unit) {
    // Reload whenever the moment or its image version changes
    LaunchedEffect(item.id, item.imageVersion) { onLoad() }
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Column {
            Box(Modifier.fillMaxWidth().height(155.dp), contentAlignment = Alignment.Center) {
                // Without a bitmap a placeholder icon is shown. With one, the image fills the
                // 155dp box, cropped, and is blurred when the item is marked blurred.
                if (bitmap != null) Image(bitmap, "动态图片", Modifier.fillMaxSize().then(if (item.blurred) Modifier.blur(22.dp) else Modifier), contentScale = ContentScale.Crop) else Icon(Icons.Rounded.Image, null)
            }
            Row(Modifier.padding(start = 14.dp, end = 8.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weighted column takes the leftover width, which pushes the like button to
                // the right edge.
                Column(Modifier.weight(1f)) { Text("来自${item.handle}", style = MaterialTheme.typography.labelMedium); Text("点击查看", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
                IconButton(onClick = onLike) { Icon(if (item.liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, "点赞") }
            }
        }
    }
}

/**
 * Plain get and set wrappers over the Boolean and String states used by the card's menus and tap
 * handling.
 */
private fun readArmed(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun writeArmed(state: MutableState<Boolean>, value: Boolean) {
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
private fun writeShowMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun momentCardLambda19(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun writeShowVisibilityMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
// The first tap only arms the flag; the action runs on the next tap.
private fun interpretOnSecondTap(
    onInterpret: () -> Unit,
    armed: MutableState<Boolean>
) {
    // Nothing here resets armed, so once the first tap sets it, each later tap runs the action.
    if (!readArmed(armed)) {
        writeArmed(armed, true)
    } else {
        onInterpret.invoke()
    }
}
private fun deleteFromMenu(
    onDelete: (() -> Unit)?,
    showMenu: MutableState<Boolean>
) {
    // The menu is closed first in every case. A null delete callback only closes the menu.
    writeShowMenu(showMenu, false)
    if (onDelete != null) {
        onDelete.invoke()
    }
}
private fun toggleDownloadFromMenu(
    onToggleDownload: (Boolean) -> Unit,
    item: MomentItem,
    showVisibilityMenu: MutableState<Boolean>
) {
    // The callback gets the inverse of the item's current allowDownload value. Unlike the
    // visibility handlers, it runs before the menu is closed.
    onToggleDownload(!item.allowDownload)
    writeShowVisibilityMenu(showVisibilityMenu, false)
}
private fun choosePublicVisibility(
    onVisibilityChange: ((String) -> Unit)?,
    showVisibilityMenu: MutableState<Boolean>
) {
    // The menu closes even when no visibility callback is supplied. Otherwise the callback gets
    // the fixed value "public".
    writeShowVisibilityMenu(showVisibilityMenu, false)
    if (onVisibilityChange != null) {
        onVisibilityChange("public")
    }
}
private fun chooseFriendsVisibility(
    onVisibilityChange: ((String) -> Unit)?,
    showVisibilityMenu: MutableState<Boolean>
) {
    // Same as the public choice, but it passes "friends".
    writeShowVisibilityMenu(showVisibilityMenu, false)
    if (onVisibilityChange != null) {
        onVisibilityChange("friends")
    }
}
/**
 * Get and set wrappers for the create-dialog form states.
 */
private fun createMomentDialogLambda1(state: MutableState<String>): String {
    return state.value
}
internal fun readImage(state: MutableState<PreparedMomentImage?>): PreparedMomentImage? {
    return state.value
}
private fun createMomentDialogLambda7(state: MutableState<String>): String {
    return state.value
}
internal fun readAllowDownload(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun createMomentDialogLambda11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun readPublicVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun createMomentDialogLambda14(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun readBlurPublish(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun createMomentDialogLambda17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun onCreateMomentImagePicked(
    scope: CoroutineScope,
    context: Context,
    selectedImage: MutableState<PreparedMomentImage?>,
    imageStatus: MutableState<String>,
    uri: Uri?) {
    // A cancelled pick returns before anything starts, so the current image and status text stay
    // as they were.
    if (uri == null) return
    scope.launch {
        pickCreateMomentImage(context, uri, selectedImage, imageStatus)
    }
}
@Composable
internal fun CreateMomentDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    onPublish: (String, PreparedMomentImage?, Boolean, Boolean, Boolean) -> Unit
) {
    // All form state lives in remember inside this composable, so it starts empty or false each
    // time the dialog enters composition and is lost when it leaves.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val selectedImage = remember { mutableStateOf<PreparedMomentImage?>(null) }
    val imageStatus = remember { mutableStateOf("") }
    val allowDownload = remember { mutableStateOf(false) }
    val publicVisible = remember { mutableStateOf(false) }
    val blurPublish = remember { mutableStateOf(false) }
    // GetContent lets the user pick an image. The result is prepared in a coroutine from this
    // dialog's scope and written into selectedImage and imageStatus.
    val imagePicker = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri ->
            onCreateMomentImagePicked(scope, context, selectedImage, imageStatus, uri)
        }
    // Outside taps and back do nothing while busy is true. The confirm button gets the live state
    // holders, so it reads the form values at the moment publish is pressed.
    AlertDialog(onDismissRequest = { if (!busy) onDismiss() }, confirmButton = { createMomentDialogConfirm(onPublish, busy, text, selectedImage, publicVisible, blurPublish, allowDownload) }, dismissButton = { createMomentDialogCancel(onDismiss, busy) }, title = { Text(stringResource(R.string.moments_create_title)) }, text = { CreateMomentDialogContent(imagePicker, text, imageStatus, allowDownload, publicVisible, blurPublish, selectedImage) }, shape = RoundedCornerShape(28.dp))
}
