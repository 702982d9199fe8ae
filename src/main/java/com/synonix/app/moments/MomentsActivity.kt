package com.synonix.app.moments

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.synonix.app.M3EAppTheme
import com.synonix.app.ThemePreference

class MomentsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The first frame renders with "system" until the stored preference is read;
            // LaunchedEffect(Unit) reads it once, then recomposes the theme.
            var themeMode by remember { mutableStateOf("system") }
            LaunchedEffect(Unit) { themeMode = ThemePreference.read(this@MomentsActivity) }
            M3EAppTheme(themeMode) {
                // 从 intent 读取初始作者、作者名和朋友圈 id
                val initialAuthor = intent.getStringExtra("author") ?: ""
                // Missing extras become empty strings rather than null.
                val initialAuthorName = intent.getStringExtra("authorName") ?: ""
                val initialMomentId = intent.getStringExtra("momentId") ?: ""
                // The callback ends this activity.
                MomentsScreen(initialAuthor, initialAuthorName, initialMomentId) { finish() }
            }
        }
    }
}
