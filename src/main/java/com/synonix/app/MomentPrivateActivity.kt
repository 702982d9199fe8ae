package com.synonix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MomentPrivateActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            M3EAppTheme("system") {
                // Missing extras become empty strings; the page's back callback closes this
                // activity.
                MomentPrivatePage(intent.getStringExtra("account").orEmpty(), intent.getStringExtra("name").orEmpty(), intent.getStringExtra("momentId").orEmpty()) { finish() }
            }
        }
    }
}
