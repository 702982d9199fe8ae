/*
 * Runs the moments feature. The activity reads the theme and intent extras and hands them to
 * MomentsScreen. MomentsScreen keeps the screen state in remembered MutableState objects: token,
 * tab, section, selected moment, list, loading, error and dialog targets. It passes those same
 * objects to helper composables and suspend functions, so a change made in any of them recomposes
 * the whole screen. On start the token is read from preferences before the first load runs.
 * MomentCard draws a single moment through callbacks. parseMoments, the image and avatar loaders
 * and compressMomentImage turn JSON and picked photos into the models and bitmaps the cards show.
 */
package com.synonix.app.moments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.synonix.app.M3EAppTheme
import com.synonix.app.MomentPrivateActivity
import com.synonix.app.NotificationEntryActivity
import com.synonix.app.ThemePreference
import com.synonix.app.ui.liveApiRequest
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Entry activity for the moments screen; it only wires intent extras and the theme into
 * MomentsScreen and finishes itself when that screen asks to go back.
 */
class MomentsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The theme starts as "system" and is replaced once the stored preference has been
            // read, so the first frame may use the system theme.
            var themeMode by remember { mutableStateOf("system") }
            LaunchedEffect(Unit) { themeMode = ThemePreference.read(this@MomentsActivity) }
            M3EAppTheme(themeMode) {
                // 从 intent 读取初始作者、作者名和朋友圈 id
                val initialAuthor = intent.getStringExtra("author") ?: ""
                // Missing extras become empty strings, which MomentsScreen treats as "no author"
                // and "no requested moment".
                val initialAuthorName = intent.getStringExtra("authorName") ?: ""
                val initialMomentId = intent.getStringExtra("momentId") ?: ""
                // The back callback finishes the activity; MomentsScreen only calls it once its
                // own back handling has nothing left to undo.
                MomentsScreen(initialAuthor, initialAuthorName, initialMomentId) { finish() }
            }
        }
    }
}

/**
 * The moments screen: the tabs 广场/好友圈/我的, the sections 我的赞/评论, one author's moments when
 * author is set, or one moment in detail, with the publish, report and full-image dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MomentsScreen(author: String, authorName: String, initialMoment: String, onBack: () -> Unit) {
    // Every piece of state below is a separate MutableState object passed by reference, so helpers
    // that write to it recompose this screen.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays empty until the first LaunchedEffect reads it from preferences; the muted-author
    // effect waits for it to be non-blank.
    val token = remember { mutableStateOf("") }
    // The current listing: "public" by default, "mine" on the 我的 tab, or a section key such as
    // "liked" or "commented" once one is picked in the top bar.
    val tab = remember { mutableStateOf("public") }
    // Blank means the plain feed with tabs; a non-blank value hides the bottom bar, the muted list
    // and the section buttons.
    val section = remember { mutableStateOf("") }
    // The tab in use before a section was opened, written by the top-bar section buttons so back
    // can return to it.
    val savedTab = remember { mutableStateOf("public") }
    // A moment named by the caller opens in detail; the load then asks for that id alone.
    val selectedId = remember { mutableStateOf(initialMoment.ifBlank { null }) }
    // The moments currently loaded for the active tab, section, author or requested moment; in
    // detail view the list is filtered by selectedId rather than reloaded.
    val items = remember { mutableStateOf(emptyList<MomentItem>()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val openMessages = remember { mutableStateOf(false) }
    // Decoded moment images, handed to MomentItemContent; being a snapshot map, adding an entry
    // recomposes the cards that read it.
    val images = remember { mutableStateMapOf<String, ImageBitmap>() }
    // Decoded author avatars, filled and read the same way as images.
    val avatars = remember { mutableStateMapOf<String, ImageBitmap>() }
    // Non-null opens the report dialog for that moment id; null closes it.
    val reportTarget = remember { mutableStateOf<String?>(null) }
    val reportReason = remember { mutableStateOf("") }
    // True while a report is being sent; it blocks dismissing the dialog and disables both of its
    // buttons.
    val reportBusy = remember { mutableStateOf(false) }
    // The report receipt and the result of saving an image.
    val notice = remember { mutableStateOf("") }
    // The moment whose image is open in the viewer, if any; it decides whether a save button
    // appears and names the saved file.
    val downloadMoment = remember { mutableStateOf<MomentItem?>(null) }
    // Non-null shows the full-screen image dialog for that bitmap.
    val viewerImage = remember { mutableStateOf<ImageBitmap?>(null) }
    val createOpen = remember { mutableStateOf(false) }
    // Pairs of (account, handle), as unpacked when the muted list is drawn.
    val mutedAuthors = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    // Keeps the muted list hidden until at least one load has finished.
    val mutedLoaded = remember { mutableStateOf(false) }
    // Asks the system for a JPEG document to create; the callback gets the chosen Uri, or null
    // when the picker is cancelled, and hands it on to onSaveImagePicked.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/jpeg")) { uri ->
        onSaveImagePicked(scope, downloadMoment, token, context, notice, uri)
    }
    // Runs once per composition of the screen: the token must be in place before the initial load,
    // which receives the token state it reads.
    LaunchedEffect(Unit) {
        token.value = readPreference(context, "getToken")
        refreshMomentsInitial(token, author, initialMoment, tab, selectedId, items, loading, error)
    }
    // The muted authors are listed on the 我的 tab, and reloaded each time it opens.
    LaunchedEffect(tab.value, section.value, token.value) {
        // The same conditions that show the muted list: no author filter, 我的 tab, no section and a
        // token to call with.
        if (author.isBlank() && tab.value == "mine" && section.value.isBlank() && token.value.isNotBlank()) {
            momentsScreenLoadMuted(token, mutedAuthors, mutedLoaded, error)
        }
    }
    // 站内信 opens the inbox, which NotificationEntryActivity shows when it is given no extras.
    LaunchedEffect(openMessages.value) {
        if (openMessages.value) {
            // The flag is reset before starting the activity, so a later tap sets it from false to
            // true again and the effect re-runs.
            openMessages.value = false
            context.startActivity(Intent(context, NotificationEntryActivity::class.java))
        }
    }
    // One lambda serves both the system back gesture and the top-bar arrow, so both undo the same
    // way.
    val back = { momentsScreenBackAction(onBack, selectedId, section, scope, savedTab, tab, items, token, author, initialMoment, loading, error) }
    // Intercepts system back while this screen is shown; the shared back lambda decides whether to
    // call onBack.
    BackHandler(onBack = back)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { momentsScreenTitle(author, authorName, section) },
                navigationIcon = { IconButton(onClick = back) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回") } },
                actions = { momentsTopBarActions(author, scope, initialMoment, selectedId, section, openMessages, tab, savedTab, items, token, loading, error) },
            )
        },
        bottomBar = {
            if (author.isBlank() && selectedId.value == null && section.value.isBlank()) {
                // The bottom navigation exists only on the plain feed: no author, no moment open
                // and no section chosen.
                NavigationBar { momentsScreenNavBarItems(scope, author, initialMoment, tab, section, items, token, selectedId, loading, error) }
            }
        },
        floatingActionButton = {
            if (author.isBlank() && selectedId.value == null) {
                // The publish button hides while an author's moments or a single moment are shown,
                // but stays on the section listings.
                FloatingActionButton(onClick = { createOpen.value = true }) { Icon(Icons.Rounded.Add, contentDescription = "发布动态") }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (notice.value.isNotBlank()) {
                // Shown in the primary colour above everything else until something clears it.
                Text(notice.value, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.primary)
            }
            // With moments on screen an error shows above them; an empty list shows it in its place.
            if (error.value.isNotBlank() && items.value.isNotEmpty()) {
                // Example: a failed reload with ten moments already listed shows the message here
                // and keeps the list; with an empty list this line is skipped and the content area
                // shows it instead.
                Text(error.value, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.error)
            }
            // The muted authors appear only on the 我的 tab of the plain feed, after loading has
            // finished and only when there is at least one.
            if (author.isBlank() && tab.value == "mine" && section.value.isBlank() && mutedLoaded.value && mutedAuthors.value.isNotEmpty()) {
                Text("不看的作者", modifier = Modifier.padding(horizontal = 14.dp), style = MaterialTheme.typography.titleSmall)
                mutedAuthors.value.forEach { (account, handle) ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(handle, modifier = Modifier.weight(1f))
                        // Each row unmutes by account; the handle is only the label shown.
                        TextButton(onClick = { scope.launch { unmuteMomentAuthor(token, author, account, initialMoment, tab, selectedId, items, loading, error, mutedAuthors) } }) { Text("恢复查看") }
                    }
                }
            }
            // The Scaffold padding is already applied by the enclosing Column, so the content gets
            // empty padding to avoid applying it twice.
            momentsScreenContent(author, scope, initialMoment, token, loading, items, error, selectedId, tab, images, avatars, reportTarget, reportReason, downloadMoment, viewerImage, { createOpen.value = true }, PaddingValues())
        }
    }
    if (createOpen.value) {
        // The dialog's confirm hands back the caption, prepared image and three flags, which are
        // forwarded unchanged to the publish launcher.
        CreateMomentDialog(loading.value, { createOpen.value = false }) { caption, image, isPublic, blurred, allowDownload ->
            launchPublishMoment(scope, loading, items, error, token, author, initialMoment, tab, selectedId, createOpen, caption, image, isPublic, blurred, allowDownload)
        }
    }
    // The dialog stays open while reportTarget holds an id; success or cancel closes it by setting
    // that to null.
    if (reportTarget.value != null) {
        AlertDialog(
            onDismissRequest = { if (!reportBusy.value) reportTarget.value = null },
            confirmButton = { ReportSubmitButton(scope, token, reportBusy, reportReason, reportTarget, error, notice) },
            dismissButton = { TextButton(onClick = { reportTarget.value = null }, enabled = !reportBusy.value) { Text("取消") } },
            title = { Text("举报动态") },
            text = {
                Column {
                    // The reason typed here stays in reportReason after closing, so reopening the
                    // dialog shows the last text unless submitReport clears it.
                    OutlinedTextField(reportReason.value, { reportReason.value = it }, label = { Text("举报原因") }, minLines = 2)
                    // The dialog shows the screen-wide error, so a failure from an earlier load
                    // can also appear here.
                    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            },
        )
    }
    viewerImage.value?.let { image ->
        // Only a moment's own image whose author allows downloads can be saved; an avatar never.
        val target = downloadMoment.value
        FullImageDialog(
            image,
            onSave = if (target != null && target.allowDownload) { { launchMomentImageSave(saveLauncher, downloadMoment) } } else null,
            onDismiss = { viewerImage.value = null },
        )
    }
}

/**
 * Top-bar actions: the section buttons and inbox button on the plain feed, otherwise a single
 * forced-refresh icon.
 */
@Composable
private fun RowScope.momentsTopBarActions(
    author: String,
    scope: CoroutineScope,
    requestedMomentId: String,
    selectedMomentId: MutableState<String?>,
    section: MutableState<String>,
    openMessages: MutableState<Boolean>,
    momentTab: MutableState<String>,
    previousTab: MutableState<String>,
    moments: MutableState<List<MomentItem>>,
    token: MutableState<String>,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
) {
    // Tab buttons appear only on the plain feed: no user filter, no open moment and no tab already
    // requested. Once a tab is picked, section is non-blank, so the next recomposition swaps
    // the buttons for a single refresh icon.
    if (author.isBlank() && selectedMomentId.value == null && section.value.isBlank()) {
        // Each pair is (section key, label); the inbox key never becomes a section and only opens
        // the message screen.
        listOf("liked" to "我的赞", "commented" to "评论", "inbox" to "站内信").forEach { (tab, label) ->
            FilledTonalButton(
                onClick = {
                    if (tab == "inbox") {
                        // The flag is consumed by the LaunchedEffect in MomentsScreen, which
                        // starts the inbox activity.
                        openMessages.value = true
                    } else {
                        // Remember the tab to return to, then switch and reload.
                        previousTab.value = momentTab.value
                        // Setting section is what hides these buttons; momentTab alone would
                        // leave them visible.
                        section.value = tab
                        momentTab.value = tab
                        // Clearing the list first keeps items from the previous tab off screen
                        // while the section loads.
                        moments.value = emptyList()
                        // Launched after section, tab and list are updated, so the load sees the
                        // new tab and replaces the empty list.
                        scope.launch { refresh(token, author, requestedMomentId, momentTab, selectedMomentId, moments, loading, errorText) }
                    }
                },
                contentPadding = PaddingValues(horizontal = 6.dp),
                modifier = Modifier.padding(end = 3.dp).height(32.dp),
            ) { Text(label, style = MaterialTheme.typography.labelSmall) }
        }
    } else {
        // The refresh icon is what remains once a section, author or moment is showing; it reloads
        // with the current tab and selection.
        IconButton(onClick = { scope.launch { refreshMomentsForced(token, author, requestedMomentId, momentTab, selectedMomentId, moments, loading, errorText) } }) {
            Icon(Icons.Rounded.Refresh, contentDescription = null)
        }
    }
}

/**
 * Chooses the content area: a spinner while loading, the error or an empty-state message when
 * there are no moments, otherwise the list.
 */
@Composable
private fun momentsScreenContent(
    author: String,
    scope: CoroutineScope,
    requestedMomentId: String,
    token: MutableState<String>,
    loading: MutableState<Boolean>,
    moments: MutableState<List<MomentItem>>,
    errorText: MutableState<String>,
    selectedMomentId: MutableState<String?>,
    momentTab: MutableState<String>,
    images: SnapshotStateMap<String, ImageBitmap>,
    avatars: SnapshotStateMap<String, ImageBitmap>,
    reportTarget: MutableState<String?>,
    reportReason: MutableState<String>,
    downloadMoment: MutableState<MomentItem?>,
    viewerImage: MutableState<ImageBitmap?>,
    onCreate: () -> Unit,
    padding: PaddingValues,
) {
    // Loading wins over every other state, so a list already on screen is replaced by the spinner
    // during a reload.
    if (loading.value) {
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else if (errorText.value.isNotBlank() && moments.value.isEmpty()) {
        // With no moments the error takes the empty-state slot, still offering the publish button.
        EmptyMoments(text = errorText.value, action = onCreate)
    } else if (moments.value.isEmpty()) {
        val message = when {
            // Checked in order, so the first true case wins. Example: a requested moment id "42"
            // that is still selected with an empty list shows the deleted or no-permission
            // message, even on the 我的 tab.
            requestedMomentId.isNotBlank() && selectedMomentId.value != null -> "动态已删除或您无权查看"
            author.isNotBlank() -> "暂无可查看的个人动态"
            momentTab.value == "commented" -> "暂无参与评论的动态"
            momentTab.value == "mine" -> "暂无发布的动态"
            momentTab.value == "inbox" -> "暂无站内信"
            momentTab.value == "liked" -> "暂无赞过的动态"
            else -> "暂无动态"
        }
        // Every empty message keeps the publish button, which opens the create dialog through
        // onCreate.
        EmptyMoments(text = message, action = onCreate)
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // In detail mode only the moment whose id matches selectedId is kept; if none matches,
            // the list shows only the trailing spacer.
            val shown = if (selectedMomentId.value == null) moments.value else moments.value.filter { it.id == selectedMomentId.value }
            // A summary per moment in the list, a full card in detail (MomentItemContent decides).
            val content = MomentItemContent(shown, images, scope, author, requestedMomentId, avatars, selectedMomentId, token, momentTab, moments, loading, errorText, reportTarget, reportReason, downloadMoment, viewerImage)
            // Keys are moment ids, so each shown id must be unique; LazyColumn rejects duplicate
            // keys.
            items(shown.size, key = { shown[it].id }) { index ->
                content.invoke(this, index, currentComposer, 0)
            }
            // Adds blank room after the last card so it can scroll up from the bottom edge.
            item { Spacer(Modifier.height(720.dp)) }
        }
    }
}

// Publish callback of the composer sheet; it takes a caption, an image, or both.
private fun launchPublishMoment(
    scope: CoroutineScope,
    isPublishing: MutableState<Boolean>,
    moments: MutableState<List<MomentItem>>,
    errorMessage: MutableState<String>,
    accessToken: MutableState<String>,
    author: String,
    initialMoment: String,
    scopeFilter: MutableState<String>,
    selectedId: MutableState<String?>,
    showComposer: MutableState<Boolean>,
    caption: String,
    image: PreparedMomentImage?,
    isPublic: Boolean,
    blurred: Boolean,
    allowDownload: Boolean,
) {
    // Publishing runs in the screen's coroutine scope, so it is cancelled if MomentsScreen leaves
    // composition.
    scope.launch {
        publishMoment(
            isPublishing,
            caption,
            image,
            isPublic,
            allowDownload,
            blurred,
            accessToken,
            showComposer,
            author,
            initialMoment,
            scopeFilter,
            selectedId,
            moments,
            errorMessage,
        )
    }
}

// Asks the document launcher for a file name to save the selected moment's image.
private fun launchMomentImageSave(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    saveTarget: MutableState<MomentItem?>,
) {
    // Throws if no moment is selected; MomentsScreen only passes this as onSave when
    // downloadMoment is non-null and allows download.
    val item = saveTarget.value!!
    // The launcher's input is only the suggested file name; an item with id 42 is offered as
    // "SynoNix-42.jpg".
    launcher.launch("SynoNix-${item.id}.jpg")
}

// Confirm button of the report dialog; enabled once the reason has at least two characters.
@Composable
private fun ReportSubmitButton(
    scope: CoroutineScope,
    accessToken: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    reportReason: MutableState<String>,
    reportTarget: MutableState<String?>,
    errorMessage: MutableState<String>,
    statusMessage: MutableState<String>,
) {
    // The reason is trimmed before counting. Example: " a " counts as one character and keeps the
    // button disabled, while "ab" enables it.
    val enabled = !isSubmitting.value && reportReason.value.trim().length >= 2
    // Remembering the lambda is sound because it captures the MutableState objects, not their
    // values, so each click reads the current target and reason.
    val onClick =
        remember(scope, accessToken) {
            {
                launchReportSubmit(
                    scope,
                    isSubmitting,
                    accessToken,
                    reportTarget,
                    reportReason,
                    errorMessage,
                    statusMessage,
                )
            }
        }
    Button(
        onClick = onClick,
        enabled = enabled,
    ) {
        // The label follows isSubmitting, which submitReport is given and the enabled flag above
        // also reads.
        Text(if (isSubmitting.value) "提交中" else "提交举报")
    }
}

/**
 * Starts a report submission for the moment currently in reportTarget.
 */
private fun launchReportSubmit(
    scope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    accessToken: MutableState<String>,
    reportTarget: MutableState<String?>,
    reportReason: MutableState<String>,
    errorMessage: MutableState<String>,
    statusMessage: MutableState<String>,
) {
    // Nothing is launched when the dialog target has already been cleared.
    val target = reportTarget.value ?: return
    // The target id is captured at click time, so clearing reportTarget later does not change
    // which moment is reported.
    scope.launch {
        submitReport(
            isSubmitting,
            target,
            accessToken,
            reportReason,
            reportTarget,
            statusMessage,
            errorMessage,
        )
    }
}

/**
 * Centered empty-state message with the publish button; MomentsScreen uses it for both errors and
 * empty listings.
 */
@Composable
private fun EmptyMoments(
    text: String,
    action: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Button(
                onClick = action,
                modifier =
                    Modifier
                        .padding(top = 12.dp),
            ) {
                Text("发第一条朋友圈")
            }
        }
    }
}

// Draws one moment: its image, avatar, actions, comments and dialogs.
@Composable
internal fun MomentCard(
    item: MomentItem,
    bitmap: ImageBitmap?,
    avatarBitmap: ImageBitmap?,
    onLoadImage: () -> Unit,
    onLoadAvatar: () -> Unit,
    onOpenImage: () -> Unit,
    onLike: () -> Unit,
    onComment: suspend (String) -> String?,
    onDelete: (() -> Unit)?,
    onHide: (() -> Unit)?,
    onReport: (() -> Unit)?,
    onPermission: ((Boolean) -> Unit)? = null,
    onSubscribe: (() -> Unit)? = null,
    onAudience: ((String) -> Unit)? = null,
    onOpenAvatar: (() -> Unit)? = null
) {
    // The context is needed to start MomentPrivateActivity when the author's handle is tapped.
    val context = LocalContext.current
    // A blurred moment starts hidden and resets to hidden when the id or image version changes;
    // unblurred moments start revealed.
    val revealed = remember(item.id, item.imageVersion) { mutableStateOf(!item.blurred) }
    // Starts visible, so the comment box shows from the first frame; the 评论 button sets the same
    // value.
    val commentInputVisible = remember(item.id) { mutableStateOf(true) }
    // Saveable and keyed by moment id, so a draft survives configuration changes and does not leak
    // into another moment's card.
    val draft = rememberSaveable(item.id) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val sending = remember(item.id) { mutableStateOf(false) }
    val error = remember(item.id) { mutableStateOf("") }
    val deleteConfirmVisible = remember(item.id) { mutableStateOf(false) }
    val moreMenuVisible = remember(item.id) { mutableStateOf(false) }
    // Each new id or image version triggers onLoadImage once; the parent supplies the bitmap back
    // through the bitmap parameter.
    LaunchedEffect(item.id, item.imageVersion) { onLoadImage() }
    // Keyed by account and avatar version, so a new avatar version reloads it even for the same
    // author.
    LaunchedEffect(item.account, item.avatarVersion) { onLoadAvatar() }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.primaryContainer) {
            Column(modifier = Modifier.fillMaxWidth()) {
                if (item.hasImage) {
                    // Width over height, with height at least 1 and the result kept between 0.25
                    // and 4. Example: 1080x1920 gives 0.5625; 4000x500 gives 8, clamped to 4.
                    val ratio = (item.imageWidth.toFloat() / item.imageHeight.coerceAtLeast(1)).coerceIn(0.25f, 4f)
                    Box(
                        modifier = Modifier.fillMaxWidth().aspectRatio(ratio).clickable { revealed.value = true; onOpenImage() },
                        contentAlignment = Alignment.Center
                    ) {
                        if (bitmap != null) {
                            Image(
                                bitmap = bitmap,
                                contentDescription = "动态图片",
                                modifier = Modifier.fillMaxSize().then(if (revealed.value) Modifier else Modifier.blur(22.dp)),
                                contentScale = ContentScale.Fit
                            )
                        } else {
                            // A missing bitmap shows a small spinner; a load that returns null
                            // leaves this spinner in place.
                            CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        }
                        if (!revealed.value) Text("点按查看", color = MaterialTheme.colorScheme.onPrimaryContainer)
                    }
                }
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Nothing is drawn for the avatar until its bitmap is loaded, so the handle
                    // shifts left until then.
                    if (avatarBitmap != null) {
                        Image(
                            bitmap = avatarBitmap,
                            contentDescription = "作者头像",
                            modifier = Modifier.size(26.dp).clickable { onOpenAvatar?.invoke() },
                            contentScale = ContentScale.Crop
                        )
                    }
                    Text(
                        "来自${item.handle}",
                        modifier = Modifier.padding(start = 6.dp).then(if (!item.mine) Modifier.clickable { context.startActivity(Intent(context, MomentPrivateActivity::class.java).putExtra("account", item.account).putExtra("name", item.handle).putExtra("momentId", item.id)) } else Modifier),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // createdAt is read as epoch milliseconds and shown in the device locale's short date
            // format.
            Text("日期：${DateFormat.getDateInstance(DateFormat.SHORT).format(Date(item.createdAt))}", style = MaterialTheme.typography.labelSmall)
            Text("赞量：${item.likeCount}", style = MaterialTheme.typography.labelSmall)
            // Any audience other than "public" is labelled as a friends moment. The label opens
            // the settings dialog only when onAudience is supplied.
            Text(if (item.audience == "public") "这是公开动态" else "这是好友动态", modifier = if (onAudience != null) Modifier.clickable { moreMenuVisible.value = true } else Modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        if (item.caption.isNotBlank()) {
            Text(item.caption, modifier = Modifier.padding(top = 6.dp, bottom = 24.dp), style = MaterialTheme.typography.bodyLarge)
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // The heart is filled when liked is true; the count shown is the one from likeCount,
            // and this button only calls onLike.
            FilledTonalButton(onClick = onLike, modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 6.dp)) {
                Icon(if (item.liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, contentDescription = null, modifier = Modifier.size(17.dp))
                Text("点赞", style = MaterialTheme.typography.labelMedium)
            }
            FilledTonalButton(onClick = { commentInputVisible.value = true }, modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 6.dp)) {
                Icon(Icons.Rounded.ChatBubbleOutline, contentDescription = null, modifier = Modifier.size(17.dp))
                Text("评论 ${item.comments.size}", style = MaterialTheme.typography.labelMedium)
            }
            // The subscribe button is drawn only when the parent passes onSubscribe, and takes a
            // slightly larger share of the row.
            if (onSubscribe != null) {
                Button(onClick = onSubscribe, modifier = Modifier.weight(1.3f), contentPadding = PaddingValues(horizontal = 6.dp)) {
                    Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(17.dp))
                    Text(if (item.subscribed) "已订阅" else "订阅动态", style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
        Text("评论区 · ${item.comments.size}", style = MaterialTheme.typography.titleMedium)
        if (item.comments.isEmpty()) Text("暂无评论，来发表第一条评论吧", modifier = Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // Comments are drawn in list order as given, with short date and time formatting.
        item.comments.forEach { comment ->
            Surface(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(comment.handle, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                    Text(comment.text, style = MaterialTheme.typography.bodyMedium)
                    Text(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(comment.createdAt)), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        if (commentInputVisible.value) {
            OutlinedTextField(
                value = draft.value,
                onValueChange = { if (it.length <= 300) draft.value = it },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                enabled = !sending.value,
                label = { Text("写评论") },
                supportingText = { Text("${draft.value.length}/300") },
                maxLines = 5,
                minLines = 2
            )
            // Shows the message returned by onComment for this card only, since the state is keyed
            // by moment id.
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            Button(
                onClick = {
                    sending.value = true
                    error.value = ""
                    // onComment returns null when sent, else the message to show; sending is
                    // cleared after either outcome, which re-enables input.
                    scope.launch { sendMomentCardComment(onComment, sending, error, draft) }
                },
                enabled = draft.value.isNotBlank() && !sending.value
            ) {
                // The button is disabled for a blank draft and while sending, so a second tap
                // cannot start a parallel send.
                Text(if (sending.value) "正在发送…" else "发送评论")
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Shown only when the parent passes onHide.
            if (onHide != null) Button(onClick = onHide, contentPadding = PaddingValues(horizontal = 10.dp)) { Text("不看访客") }
            // Delete never runs directly; it first opens the confirm dialog below.
            if (onDelete != null) OutlinedButton(onClick = { deleteConfirmVisible.value = true }) { Text("删除") }
        }
        // Shown only when the parent passes onReport.
        if (onReport != null) Surface(onClick = onReport, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) { Text("举报") }
        // Confirm hides the dialog before calling onDelete, so the dialog does not stay open while
        // deletion runs.
        if (deleteConfirmVisible.value) AlertDialog(onDismissRequest = { deleteConfirmVisible.value = false }, confirmButton = { TextButton(onClick = { deleteConfirmVisible.value = false; onDelete?.invoke() }) { Text("删除") } }, dismissButton = { TextButton(onClick = { deleteConfirmVisible.value = false }) { Text("取消") } }, title = { Text("删除动态") }, text = { Text("确定删除这条动态吗？") })
        // The download toggle sends the inverse of the current allowDownload, and appears only
        // with onPermission; both audience buttons call onAudience if present and close the
        // dialog.
        if (moreMenuVisible.value) AlertDialog(
            onDismissRequest = { moreMenuVisible.value = false },
            confirmButton = { TextButton(onClick = { moreMenuVisible.value = false }) { Text("取消") } },
            title = { Text("动态设置") },
            text = { Column { if (onPermission != null) { TextButton(onClick = { onPermission(!item.allowDownload); moreMenuVisible.value = false }) { Text(if (item.allowDownload) "关闭图片下载许可" else "允许下载图片") } }; TextButton(onClick = { onAudience?.invoke("public"); moreMenuVisible.value = false }) { Text("设置为公开动态") }; TextButton(onClick = { onAudience?.invoke("friends"); moreMenuVisible.value = false }) { Text("设置为好友动态") } } }
        )
    }
}

/*
 * Content of the create-moment dialog: the text field, the image picker button,
 * the error message, and the three switch rows.
 */
@Composable
internal fun CreateMomentDialogContent(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    text: MutableState<String>,
    errorMessage: MutableState<String>,
    allowDownload: MutableState<Boolean>,
    publicVisible: MutableState<Boolean>,
    blurPublish: MutableState<Boolean>,
    preparedImage: MutableState<PreparedMomentImage?>
) {
    // Holds the fields of the create dialog; every value lives in the passed MutableState objects,
    // which the confirm button reads.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = text.value,
            onValueChange = { if (it.length <= 500) text.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("分享此刻（${text.value.length}/500）") },
            minLines = 3
        )
        // The launcher's input is the MIME filter, so only images are offered by the picker.
        Button(onClick = { launcher.launch("image/*") }) {
            Text("选择图片")
        }
        // The error line appears only when the message is non-blank.
        errorMessage.value.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The permission switch is always editable, even before an image is chosen.
            Text("允许下载图片", Modifier.weight(1f))
            Switch(
                checked = allowDownload.value,
                onCheckedChange = { allowDownload.value = it }
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("公开动态")
                Text(
                    "所有已登录用户可见",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Switch state is only collected here; it is read when 发布 is pressed.
            Switch(
                checked = publicVisible.value,
                onCheckedChange = { publicVisible.value = it }
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("高斯模糊发布")
                Text(
                    "浏览者点按后显示清晰图片",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Blurring only applies once an image has been prepared.
            Switch(
                checked = blurPublish.value,
                onCheckedChange = { blurPublish.value = it },
                enabled = preparedImage.value != null
            )
        }
    }
}

/**
 * Publish button of the create dialog; it reads the current field values at click time and passes
 * them to onSubmit.
 */
@Composable
internal fun createMomentDialogConfirm(
    onSubmit: (String, PreparedMomentImage?, Boolean, Boolean, Boolean) -> Unit,
    busy: Boolean,
    caption: MutableState<String>,
    image: MutableState<PreparedMomentImage?>,
    publicVisible: MutableState<Boolean>,
    blurPublish: MutableState<Boolean>,
    allowDownload: MutableState<Boolean>,
) {
    // The blurPublish value is sent as true only when an image is attached. The caption is trimmed
    // before sending, and the button stays disabled while busy or when there is neither a
    // non-blank caption nor an image.
    Button(
        onClick = {
            onSubmit(
                readCaption(caption).trim(),
                readImage(image),
                readPublicVisible(publicVisible),
                readBlurPublish(blurPublish) && readImage(image) != null,
                readAllowDownload(allowDownload)
            )
        },
        enabled = !busy && (readCaption(caption).isNotBlank() || readImage(image) != null),
    ) { Text("发布") }
}

/**
 * Cancel button of the create dialog; disabled while busy, so it cannot close the dialog during a
 * publish.
 */
@Composable
internal fun createMomentDialogCancel(
    onClick: () -> Unit,
    busy: Boolean,
) {
    TextButton(onClick = onClick, enabled = !busy) { Text("取消") }
}

/**
 * Turns a response into moments; a missing "moments" array gives an empty list, but a row without
 * "id" throws and fails the whole parse.
 */
internal fun parseMoments(response: JSONObject): List<MomentItem> {
    // optJSONArray returns null both when the key is absent and when it is not an array.
    val rows = response.optJSONArray("moments") ?: return emptyList()
    return List(rows.length()) { index ->
        val row = rows.getJSONObject(index)
        // A row without a comments array gets an empty comment list.
        val comments = row.optJSONArray("comments")
        // Missing handle falls back to nickname; missing width and height default to 1, giving a
        // square ratio in MomentCard; missing audience defaults to "friends".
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
            liked = row.optBoolean("likedByMe"),
            likeCount = row.optInt("likeCount"),
            comments = if (comments == null) emptyList() else List(comments.length()) { commentIndex ->
                val comment = comments.getJSONObject(commentIndex)
                // Comment fields use opt getters, so a missing field gives "" or 0 instead of
                // failing the row.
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

/**
 * Full-screen viewer for a bitmap, with an optional save button and a close icon.
 */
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
            // A tap anywhere on the backdrop or image closes the viewer; the save and close
            // buttons sit on top and handle their own taps.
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
                // The save button is present only when the caller passes onSave.
                if (onSave != null) {
                    TextButton(
                        onClick = onSave,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(20.dp),
                    ) { Text("保存图片") }
                }
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.TopEnd).padding(18.dp),
                ) { Icon(Icons.Rounded.Close, contentDescription = "关闭") }
            }
        }
    }
}

/**
 * 512 * 1024 = 524,288 bytes, the largest JPEG compressMomentImage will return.
 */
private const val MomentImageMaxBytes = 512 * 1024

// Fetches a moment's image as base64 from the API; null on any failure.
suspend fun loadMomentImage(token: String, id: String): ImageBitmap? =
    withContext(Dispatchers.IO) {
        runCatching {
            // The id is URL-encoded, so spaces or ampersands in it cannot split the query.
            val response = liveApiRequest("moments/image?id=" + URLEncoder.encode(id, "UTF-8"), token)
            // A response without "image", or with invalid base64, throws and yields null through
            // runCatching.
            val bytes = Base64.decode(response.getString("image"), Base64.DEFAULT)
            // Bytes that are not a decodable image make decodeByteArray return null, and
            // converting that fails inside runCatching, giving null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap()
        }.getOrNull()
    }

// Fetches an author's avatar as base64 from the API; null on any failure.
suspend fun loadMomentAvatar(token: String, account: String): ImageBitmap? =
    withContext(Dispatchers.IO) {
        runCatching {
            // Same request shape as the image loader, with the account encoded into the query.
            val response = liveApiRequest("moments/avatar?account=" + URLEncoder.encode(account, "UTF-8"), token)
            val bytes = Base64.decode(response.getString("avatar"), Base64.DEFAULT)
            // An undecodable avatar is caught the same way and yields null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap()
        }.getOrNull()
    }

// Scales the picked photo down to at most 1440px per side and lowers the JPEG quality
// until it fits the size limit; null if it cannot be read or never fits.
suspend fun compressMomentImage(context: Context, uri: Uri): PreparedMomentImage? =
    withContext(Dispatchers.IO) {
        runCatching {
            // A Uri that cannot be opened, or a stream that does not decode, ends the function
            // with null.
            val original = context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input)
            } ?: return@runCatching null
            var bitmap = original
            val maxSide = 1440f
            // Only shrinks, never enlarges. Example: 4000x3000 gives scale 0.36 and a 1440x1080
            // bitmap; 800x600 keeps scale 1.
            val scale = minOf(1f, maxSide / maxOf(bitmap.width, bitmap.height))
            if (scale < 1f) {
                // Filtering is on, for smoother downscaling; the dimensions are truncated toward
                // zero.
                bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt(),
                    (bitmap.height * scale).toInt(),
                    true
                )
            }
            // Qualities tried are 88, 80, 72, 64, 56, 48 and 40, at most seven passes.
            var quality = 88
            var bytes: ByteArray
            do {
                val output = ByteArrayOutputStream()
                // Each pass compresses the same scaled bitmap into a fresh buffer, so bytes always
                // holds only the latest attempt.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
                bytes = output.toByteArray()
                quality -= 8
            } while (bytes.size > MomentImageMaxBytes && quality >= 40)
            // Still over the limit after quality 40 means null, so the caller gets no image.
            if (bytes.size > MomentImageMaxBytes) null
            else PreparedMomentImage(bytes, bitmap.width, bitmap.height)
        }.getOrNull()
    }

// Reads a string preference through a Flow getter of PrefsRepository looked up by name;
// empty string on any failure.
@Suppress("UNCHECKED_CAST")
private suspend fun readPreference(context: Context, method: String): String =
    runCatching {
        // The repository class is found by name at runtime; if it is absent the result is "".
        val repositoryClass = Class.forName("com.synonix.app.data.PrefsRepository")
        // Needs a public constructor taking Context and gets the application context, not the
        // activity.
        val repository = repositoryClass.getConstructor(Context::class.java)
            .newInstance(context.applicationContext)
        // The named method must be public and take no arguments; its result is cast to a Flow of
        // strings.
        val flow = repositoryClass.getMethod(method).invoke(repository)
        (flow as Flow<String>).first()
    }.getOrDefault("")
