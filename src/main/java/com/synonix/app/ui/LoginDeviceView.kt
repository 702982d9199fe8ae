package com.synonix.app.ui

import org.json.JSONObject

/** One signed-in device of the account: its session id, a name to show, and whether it is this one. */
data class LoginDeviceView(val id: String, val name: String, val current: Boolean)

/** The devices listed in a device-limit or revoke answer; none when the list is absent. */
fun loginDevices(response: JSONObject): List<LoginDeviceView> {
    val devices = response.optJSONArray("devices") ?: return emptyList()
    return List(devices.length()) { index ->
        val device = devices.getJSONObject(index)
        LoginDeviceView(device.getString("id"), device.optString("name", device.getString("id")), device.optBoolean("current"))
    }
}
