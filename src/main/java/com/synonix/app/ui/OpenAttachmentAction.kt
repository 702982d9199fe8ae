/*
 * Wraps one message and the shared attachment UI state so that opening its attachment can be
 * handed over as a () -> Unit. Invoking it calls openAttachment with the same captured values, in
 * the same order, as ExportAttachmentAction, but leaves the trailing parameter at its default
 * instead of passing true.
 */
package com.synonix.app.ui

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * The constructor parameters match ExportAttachmentAction's exactly, so both actions can be built
 * from the same set of state holders.
 */
internal class OpenAttachmentAction(
    private val message: MessageRow,
    private val scope: CoroutineScope,
    private val attachmentBusyState: MutableState<Boolean>,
    private val context: Context,
    private val saveAttachment: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val meState: State<String>,
    private val tokenState: State<String>,
    private val idState: MutableState<String>,
    private val attachmentProgressState: MutableState<String>,
    private val encryptedImageState: MutableState<Boolean>,
    private val protectedImageState: MutableState<Boolean>,
    private val imageToViewState: MutableState<File?>,
    private val exportFileState: MutableState<File?>,
    private val statusState: MutableState<String>,
    private val errorState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Because the states are read only when this runs, any change made to them after construction
     * is seen here.
     */
    override fun invoke() {
        openAttachment(scope, attachmentBusyState, context, saveAttachment, meState, tokenState, idState, attachmentProgressState, encryptedImageState, protectedImageState, imageToViewState, exportFileState, statusState, errorState, message)
    }
}
