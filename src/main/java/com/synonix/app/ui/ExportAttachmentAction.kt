/*
 * Captures one message and all the UI state holders the attachment flow reads and writes, so that
 * exporting that message's attachment can be passed around as a plain () -> Unit. Invoking it
 * forwards every captured value to openAttachment with true as the trailing argument, the one
 * difference from OpenAttachmentAction.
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
 * The state holders are stored, not read, here, so their values are taken at the moment invoke
 * runs rather than when the object is built.
 */
internal class ExportAttachmentAction(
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
     * Each call starts a fresh openAttachment run; nothing in this class stops repeated calls from
     * overlapping.
     */
    override fun invoke() {
        openAttachment(scope, attachmentBusyState, context, saveAttachment, meState, tokenState, idState, attachmentProgressState, encryptedImageState, protectedImageState, imageToViewState, exportFileState, statusState, errorState, message, true)
    }
}
