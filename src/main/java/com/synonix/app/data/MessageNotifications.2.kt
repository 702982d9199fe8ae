package com.synonix.app.data

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive

// 界面处于前台时在这里轮询消息；后台服务已在运行时不重复轮询。
@Composable
fun MessageNotificationEffect(repository: PrefsRepository) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // 登录/切换账号或页面前后台切换时，都要在这里打断旧轮询。
    LaunchedEffect(owner, repository) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            MessageNotifications.setUiVisible(true)
            try {
                // collectLatest cancels the running poll loop whenever token or account changes.
                combine(repository.token, repository.account) { token, account -> token to account }.collectLatest { (token, account) ->
                    if (token.isBlank() || account.isBlank()) {
                        NotificationManagerCompat.from(context).cancel(4002)
                    } else {
                        // A start failure is ignored so polling here continues.
                        if (MessageNotifications.background(context) && MessageNotifications.enabled(context) && !MessageNotifications.running.value) runCatching { MessageNotifications.start(context) }
                        ClientState.activate(token)
                        while (isActive) {
                            // Skip polling while the background service runs or notifications are
                            // disabled.
                            val delivered = if (!MessageNotifications.running.value && MessageNotifications.enabled(context)) {
                                try {
                                    MessageNotifications.poll(context, repository, token, account)
                                } catch (e: CancellationException) {
                                    // Rethrow cancellation so that leaving RESUMED or a token
                                    // change stops this loop instead of being counted as a failed
                                    // poll.
                                    throw e
                                } catch (e: Exception) {
                                    false
                                }
                            } else false
                            // After a delivery, poll again in 50 ms to drain pending messages
                            // quickly. Otherwise wait 10 s.
                            delay(if (delivered) 50L else 10_000L)
                        }
                    }
                }
            } finally { MessageNotifications.setUiVisible(false) }
        }
    }
}
