/*
 * Shows a scrollable screen with a centred title bar and two cards. Each card has an icon, a
 * heading, a description and a full-width button, and the button starts its own activity through
 * an explicit Intent built from the composition's context. The two cards differ only in container
 * colour, spacing, icon, text and target activity. The only state kept here is the scroll position
 * and the two remembered click lambdas.
 */
package com.synonix.app.mesh

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BluetoothSearching
import androidx.compose.material.icons.rounded.DynamicFeed
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.synonix.app.moments.MomentsActivity

@Composable
fun NearbyDirectScreen(
    onBack: (() -> Unit)? = null
) {
    // Read once per composition and used both to build each explicit Intent and to launch it, so
    // both buttons start their activities from this same context.
    val context = LocalContext.current
    // Modifier order matters: background comes before verticalScroll, so it fills the whole
    // viewport. Padding comes after it, so the 16dp side and 8dp vertical insets belong to the
    // scrolled content and move with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed 56dp height with centre alignment keeps the title bar the same height and the
        // title centred, whatever the title length or font scale.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "实验室",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge
            )
        }
        Spacer(Modifier.height(12.dp))
        // The container colour is paired with the matching onSecondaryContainer text colours
        // below, so the heading and body keep their intended contrast in light and dark schemes.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.secondaryContainer
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A null contentDescription makes the icon decorative, so accessibility services
                // skip it and read the heading text that follows instead.
                Icon(
                    imageVector = Icons.Rounded.BluetoothSearching,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "近距离通讯（实验）",
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "基于 AlriTix 的近距离通讯测试。连接稳定性和 iPhone 互通仍在验证。",
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(20.dp))
                // Keyed on context, the lambda is rebuilt only when the context changes, so Button
                // gets the same onClick instance across recompositions.
                val onClick: () -> Unit = remember(context) {
                    { context.startActivity(Intent(context, AlritixMeshActivity::class.java)) }
                }
                Button(
                    onClick = onClick,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("进入")
                }
            }
        }
        // The 14dp gap separates the two cards, while the 12dp spacer above the first card
        // separates it from the title bar.
        Spacer(Modifier.height(14.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.tertiaryContainer
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Rounded.DynamicFeed,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "动态",
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "发布图片和文字，可选择公开或好友可见。支持点赞、评论、订阅和删除。",
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(16.dp))
                // Same remembered-launcher pattern as the first card, but aimed at
                // MomentsActivity. Each onClick val lives inside its own card's Column lambda, so
                // the two names do not clash.
                val onClick: () -> Unit = remember(context) {
                    { context.startActivity(Intent(context, MomentsActivity::class.java)) }
                }
                Button(
                    onClick = onClick,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("进入")
                }
            }
        }
    }
}
