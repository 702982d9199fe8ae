/*
 * Saves edited profile fields: stores a JSON payload and the trimmed nickname and bio through the
 * repository, sends the nickname to the server, refreshes client state, then calls onBack. An
 * exception at any step stops the rest and puts its message into error. busy is set to false
 * whether the save succeeds or fails.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.synonix.app.data.ClientState
import com.synonix.app.data.LiveApi
import com.synonix.app.data.PrefsRepository
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveProfileChanges(
    emails: List<String>,
    phones: List<String>,
    repository: PrefsRepository,
    onBack: () -> Unit,
    nickname: MutableState<String>,
    bio: MutableState<String>,
    gender: MutableState<String>,
    birthday: MutableState<String>,
    hideBirthday: MutableState<Boolean>,
    token: State<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Nickname and bio are trimmed, while gender, birthday and hideBirthday go in unchanged.
        // The email and phone lists become JSON arrays.
        val payload = JSONObject().put("nickname", nickname.value.trim()).put("bio", bio.value.trim()).put("gender", gender.value).put("birthday", birthday.value).put("hideBirthday", hideBirthday.value).put("emails", JSONArray(emails)).put("phones", JSONArray(phones)).toString()
        repository.savePrivateProfile(payload)
        repository.saveProfile(nickname.value.trim(), bio.value.trim())
        LiveApi.request("profile", token.value, JSONObject().put("nickname", nickname.value.trim()))
        ClientState.refresh(token.value)
        onBack()
    } catch (exception: Exception) {
        error.value = "本机资料已保存，服务器昵称同步未完成：${exception.message}"
    } finally {
        busy.value = false
    }
}
