/*
 * Shows and edits a per-account list of profile tags. Both composables fetch the profile with
 * liveApiRequest when the account or token changes, hand it to PersonalTagMemory.accept, and read
 * PersonalTagMemory.tags[account] to display it. The edit button opens a dialog that splits the
 * draft into tags, checks them, and sends them as a JSON "tags" array. A saving flag disables the
 * controls and blocks dismissal while the request runs.
 */
package com.synonix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun PersonalTagText(account: String, token: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    // Re-runs whenever account or token changes; runCatching discards request or parse failures,
    // so whatever tags are already in memory stay in place.
    LaunchedEffect(account, token) {
        if (account.isBlank() || token.isBlank()) return@LaunchedEffect
        runCatching { liveApiRequest("profile", token).optJSONObject("profile")?.let { PersonalTagMemory.accept(account, it) } }
    }
    // An unknown account gives an empty list, so nothing is drawn; tags ["a","b"] display as
    // "#a#b", with no separator.
    val tags = PersonalTagMemory.tags[account].orEmpty()
    if (tags.isNotEmpty()) {
        Text(tags.joinToString("") { "#$it" }, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun PersonalTagsEditButton(account: String, token: String) {
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Unlike PersonalTagText, only the token is checked, so a blank account still fetches and
    // stores under that key.
    LaunchedEffect(account, token) {
        if (token.isBlank()) return@LaunchedEffect
        runCatching { liveApiRequest("profile", token).optJSONObject("profile")?.let { PersonalTagMemory.accept(account, it) } }
    }
    // Seeds the draft with the stored tags in the same #-prefixed form, so confirming unchanged
    // text splits back into the same list, and clears any earlier error.
    OutlinedButton(
        onClick = { draft = PersonalTagMemory.tags[account].orEmpty().joinToString("") { "#$it" }; error = ""; open = true },
        modifier = Modifier.width(156.dp),
        enabled = token.isNotBlank(),
        content = `ComposableSingletons$PersonalTagsKt`.tagsButtonText
    )
    if (open) {
        // Dismissal is ignored while saving, so the dialog stays open until the request ends.
        AlertDialog(
            onDismissRequest = { if (!saving) open = false },
            confirmButton = {
                TextButton(enabled = !saving, onClick = {
                    // At most 6 distinct tags, each 1–16 code points and without '#'
                    val tags = draft.trim().split(Regex("[\\s,，#]+")).map { it.trimStart('#') }.filter(String::isNotBlank).distinct()
                    if (tags.size > 6 || tags.any { it.codePointCount(0, it.length) > 16 || it.contains('#') }) error = "最多 6 个标签，每个 1–16 字，不含 #" else scope.launch {
                        // The tags were split on whitespace, ASCII or fullwidth commas and '#', so
                        // "#work, 读书 #work" yields ["work", "读书"].
                        saving = true
                        runCatching {
                            // Posts to the same profile endpoint with only the tags in the body;
                            // the response is not read.
                            liveApiRequest("profile", token, JSONObject().put("tags", JSONArray(tags)))
                        }.onSuccess {
                            // Memory takes the local list, not anything returned by the server.
                            PersonalTagMemory.tags[account] = tags
                            open = false
                        }.onFailure { error = it.message ?: "保存失败，请重试" }
                        // Runs after success or failure, re-enabling the controls; on failure the
                        // dialog stays open showing the exception message or a generic fallback.
                        saving = false
                    }
                }) { Text(if (saving) "保存中" else "保存") }
            },
            dismissButton = { TextButton(enabled = !saving, onClick = { open = false }, content = `ComposableSingletons$PersonalTagsKt`.cancelButtonText) },
            title = `ComposableSingletons$PersonalTagsKt`.tagsTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { if (it.length <= 180) draft = it },
                        enabled = !saving,
                        placeholder = `ComposableSingletons$PersonalTagsKt`.tagsPlaceholder,
                        supportingText = `ComposableSingletons$PersonalTagsKt`.tagsRulesText,
                        minLines = 2
                    )
                    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        )
    }
}
