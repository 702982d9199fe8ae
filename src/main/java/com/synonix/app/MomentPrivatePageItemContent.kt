/*
 * Renders one JSON message as a full-width card with rounded corners that shows its "content"
 * text. The class holds the message list, and each call with an index picks one message and passes
 * it to a private composable that draws the padded text.
 */
package com.synonix.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class MomentPrivatePageItemContent(private val items: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the list's range, or an IndexOutOfBoundsException is thrown.
        val message = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLow
        ) {
            MomentPrivateItemBody(message)
        }
    }
}

/** One request message: its text inside the card. */
@Composable
private fun MomentPrivateItemBody(message: JSONObject) {
    // org.json's getString throws JSONException when "content" is absent.
    Text(message.getString("content"), modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
}
