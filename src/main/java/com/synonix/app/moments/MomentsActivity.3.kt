package com.synonix.app.moments

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts the moments screen coroutine that works with the session token, the moment text and
// the screen's shared states.
private fun launchMomentsScreen11(
    scope: CoroutineScope,
    accessToken: String,
    isSubmitting: MutableState<*>,
    momentId: String,
    text: String,
    moments: MutableState<*>,
    comments: MutableState<*>,
    errorMessage: MutableState<*>,
    statusMessage: MutableState<*>,
    selectedMoment: MutableState<*>,
    commentDraft: MutableState<*>,
) {
    // Returns immediately; the coroutine runs in the caller's scope and stops if that scope is
    // cancelled.
    scope.launch {
        momentsScreen11Coroutine(
            accessToken,
            isSubmitting,
            momentId,
            text,
            moments,
            comments,
            errorMessage,
            statusMessage,
            selectedMoment,
            commentDraft,
        )
    }
}

// Publish callback of the composer sheet; the caption is required, the image is optional.
private fun launchMomentsScreen16(
    scope: CoroutineScope,
    isPublishing: MutableState<*>,
    moments: MutableState<*>,
    errorMessage: MutableState<*>,
    accessToken: String,
    userId: String,
    statusMessage: MutableState<*>,
    showComposer: MutableState<*>,
    selectedImageUri: MutableState<*>,
    selectedImageMime: MutableState<*>,
    caption: String,
    image: PreparedMomentImage?,
    firstOption: Boolean,
    secondOption: Boolean,
    thirdOption: Boolean,
) {
    scope.launch {
        momentsScreen16Coroutine(
            isPublishing,
            caption,
            image,
            firstOption,
            thirdOption,
            secondOption,
            moments,
            errorMessage,
            accessToken,
            userId,
            statusMessage,
            showComposer,
            selectedImageUri,
            selectedImageMime,
        )
    }
}

// Asks the document launcher for a file name to save the selected moment's image.
private fun launchMomentImageSave(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    saveTarget: MutableState<MomentItem?>,
) {
    // Throws if saveTarget is empty, so callers must set the moment to save before calling this.
    val item = saveTarget.value!!
    // The launcher's input is only the suggested file name; an item with id 42 is offered as
    // "SynoNix-42.jpg".
    launcher.launch("SynoNix-${item.id}.jpg")
}

// Confirm button of the report dialog; enabled once the reason has at least two characters.
@Composable
private fun ReportSubmitButton(
    scope: CoroutineScope,
    accessToken: String,
    isSubmitting: MutableState<Boolean>,
    reportReason: MutableState<String>,
    reportTarget: MutableState<*>,
    errorMessage: MutableState<*>,
    statusMessage: MutableState<*>,
    showReportDialog: MutableState<*>,
) {
    // The reason is trimmed first, so "  a " counts as one character and keeps the button
    // disabled. It is also disabled while a submission runs, which blocks double reports.
    val enabled = !isSubmitting.value && reportReason.value.trim().length >= 2
    // Keyed only on scope and accessToken. The other arguments are state holders, so each click
    // reads their current values, not the values from when the lambda was remembered.
    val onClick =
        remember(scope, accessToken) {
            {
                launchMomentsScreen21(
                    scope,
                    isSubmitting,
                    accessToken,
                    reportTarget,
                    reportReason,
                    errorMessage,
                    statusMessage,
                    showReportDialog,
                )
            }
        }
    Button(
        onClick = onClick,
        enabled = enabled,
    ) {
        Text(if (isSubmitting.value) "提交中" else "提交举报")
    }
}

/**
 * Starts the report coroutine in the caller's scope and returns at once. The work is cancelled
 * with that scope.
 */
private fun launchMomentsScreen21(
    scope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    accessToken: String,
    reportTarget: MutableState<*>,
    reportReason: MutableState<String>,
    errorMessage: MutableState<*>,
    statusMessage: MutableState<*>,
    showReportDialog: MutableState<*>,
) {
    scope.launch {
        momentsScreen21Coroutine(
            isSubmitting,
            accessToken,
            reportTarget,
            reportReason,
            errorMessage,
            statusMessage,
            showReportDialog,
        )
    }
}

/**
 * Placeholder for an empty list: the message is centred and the button below it runs action.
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
