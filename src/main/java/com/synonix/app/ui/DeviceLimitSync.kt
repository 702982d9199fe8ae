/*
 * Sends count to the server as max_devices, then refreshes the active count and the device list
 * from the reply.
 */
package com.synonix.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

internal suspend fun syncDeviceLimit(
    result: MutableState<String>,
    count: Int,
    token: State<String>,
    activeDevices: MutableIntState,
    devices: MutableState<List<LoginDeviceView>>
) {
    result.value = "正在同步"
    // The status becomes the success text only if the request and both state updates finish
    // without throwing.
    result.value = runCatching {
        val response = liveApiRequest(
            "settings/device-limit",
            token.value,
            JSONObject().put("max_devices", count)
        )
        activeDevices.intValue = response.optInt("active_devices", activeDevices.intValue)
        devices.value = loginDevices(response)
        "已同步到服务器"
    }.getOrElse { "已保存在本机，服务器暂未接受此设置" }
}
