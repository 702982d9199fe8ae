package com.synonix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

@Composable
fun GroupChatsScreen(
    onBack: () -> Unit,
    initialCreate: Boolean = false,
    initialGroupId: String = "",
    savedOnly: Boolean = false,
    onGroupOpened: (String) -> Unit = {}
) {
    // rememberSaveable keeps the opened group and mode across configuration changes, so the
    // initial arguments only seed the first composition and later changes to them are ignored.
    var groupId by rememberSaveable { mutableStateOf(initialGroupId) }
    var create by rememberSaveable { mutableStateOf(initialCreate) }

    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        val dialogView = LocalView.current
        val scrim = MaterialTheme.colorScheme.surface
        // A surface luminance of 0.5 or below counts as dark and gets light bar icons.
        val dark = scrim.luminance() <= 0.5f
        // Remove the dialog dim and match the system bar icons to the surface brightness.
        SideEffect {
            (dialogView.parent as? DialogWindowProvider)?.window?.let { window ->
                window.setDimAmount(0f)
                WindowCompat.getInsetsController(window, dialogView).isAppearanceLightStatusBars = !dark
                WindowCompat.getInsetsController(window, dialogView).isAppearanceLightNavigationBars = !dark
            }
        }
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            // The dialog draws edge to edge, so content is padded off the status and navigation
            // bars here.
            Box(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                GroupChatsContent(
                    onBack = onBack,
                    create = create,
                    groupId = groupId,
                    savedOnly = savedOnly,
                    onGroupOpened = { openedId ->
                        groupId = openedId
                        create = false
                        onGroupOpened(openedId)
                    }
                )
            }
        }
    }
}
