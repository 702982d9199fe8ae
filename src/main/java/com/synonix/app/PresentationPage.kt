package com.synonix.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The splash: the status icon above the status text for the startup phase. */
@Composable
internal fun PresentationPage(phase: Int) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AnimatedContent(phase, label = "status icon", content = `ComposableSingletons$PresentationActivityKt`.statusIcon)
            AnimatedContent(phase, label = "status text", content = `ComposableSingletons$PresentationActivityKt`.statusText)
        }
    }
}
