/*
 * Asks the server to revoke one login session by its id and shows progress and outcome in result.
 * On success, the active-device count and the device list are both taken from the reply.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

internal suspend fun revokeDevice(
    device: LoginDeviceView,
    result: MutableState<String>,
    token: State<String>,
    activeDevices: MutableIntState,
    devices: MutableState<List<LoginDeviceView>>
) {
    result.value = "正在下线 ${device.name}"
    val response = runCatching {
        liveApiRequest(
            "settings/devices/revoke",
            token.value,
            JSONObject().put("session_id", device.id)
        )
    }
    // If the reply has no active_devices, the current count is kept.
    response.onSuccess { revoked ->
        activeDevices.intValue = revoked.optInt("active_devices", activeDevices.intValue)
        devices.value = loginDevices(revoked)
        result.value = "设备已下线"
    }
    response.onFailure { result.value = it.message ?: "设备下线失败" }
}
