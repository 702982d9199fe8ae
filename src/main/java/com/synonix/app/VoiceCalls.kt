/*
 * Holds shared voice-call state and helpers: the server origin, the active call id, a launcher for
 * the call screen, and the token lookup the reject receiver uses.
 */
package com.synonix.app

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

object VoiceCalls {
    const val ORIGIN = "https://chat-test.example"
    /**
     * Volatile makes a write from one thread visible to readers on others, such as
     * VoiceCallService.
     */
    @Volatile
    var activeId = ""
    fun open(context: Context, peer: String = "", name: String = "", callId: String = "", accept: Boolean = false) {
        // NEW_TASK is needed because the context may not be an Activity.
        context.startActivity(Intent(context, VoiceCallActivity::class.java).putExtra("peer", peer).putExtra("name", name).putExtra("callId", callId).putExtra("accept", accept).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    // Reads the stored token through PrefsRepository, looked up by reflection
    suspend fun token(context: Context): String {
        val repo = Class.forName("com.synonix.app.data.PrefsRepository").getConstructor(Context::class.java).newInstance(context)
        val flow = repo.javaClass.getMethod("getToken").invoke(repo) as Flow<String>
        // first() suspends until one token is emitted and stops collecting.
        return flow.first()
    }
}
