package com.synonix.app.moments

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
private fun MomentSummary(item: MomentItem, bitmap: ImageBitmap?, onOpen: () -> Unit, onLike: () -> Unit, onLoad: () -> Unit) {
    // Reload whenever the moment or its image version changes
    LaunchedEffect(item.id, item.imageVersion) { onLoad() }
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Column {
            // The fixed height keeps every card the same size, whether it shows the image or the
            // placeholder.
            Box(Modifier.fillMaxWidth().height(155.dp), contentAlignment = Alignment.Center) {
                // A null bitmap shows the placeholder icon instead. Blur applies only when the
                // item is flagged blurred. Crop fills the box edge to edge.
                if (bitmap != null) Image(bitmap, "动态图片", Modifier.fillMaxSize().then(if (item.blurred) Modifier.blur(22.dp) else Modifier), contentScale = ContentScale.Crop) else Icon(Icons.Rounded.Image, null)
            }
            Row(Modifier.padding(start = 14.dp, end = 8.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives this column the leftover width, so the like button keeps its
                // size at the end of the row.
                Column(Modifier.weight(1f)) { Text("来自${item.handle}", style = MaterialTheme.typography.labelMedium); Text("点击查看", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
                // The icon follows item.liked only, so it changes only when the caller passes an
                // updated item.
                IconButton(onClick = onLike) { Icon(if (item.liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, "点赞") }
            }
        }
    }
}
