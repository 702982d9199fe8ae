/*
 * Routes a notification tap. A privateAccount extra opens the private-message screen, otherwise a
 * momentId extra opens the moments screen, and with neither it shows the notification inbox
 * itself. The checks run in that order, so privateAccount wins when both are present.
 */
package com.synonix.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.synonix.app.moments.MomentsActivity
import com.synonix.app.ui.NotificationInboxPage

class NotificationEntryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val privateAccount = intent.getStringExtra("privateAccount").orEmpty()
        if (privateAccount.isNotBlank()) {
            // Only the account is forwarded, so the private page gets an empty name and momentId
            // and shows the account as its title.
            startActivity(
                Intent(this, MomentPrivateActivity::class.java)
                    .putExtra("account", privateAccount)
            )
            // Finishing after forwarding means going back from the target does not land on this
            // activity.
            finish()
            return
        }

        val momentId = intent.getStringExtra("momentId").orEmpty()
        if (momentId.isNotBlank()) {
            startActivity(
                Intent(this, MomentsActivity::class.java)
                    .putExtra("momentId", momentId)
            )
            finish()
            return
        }

        setContent {
            M3EAppTheme("system") {
                NotificationInboxPage(isDarkMode = true, onBack = { finish() })
            }
        }
    }
}
