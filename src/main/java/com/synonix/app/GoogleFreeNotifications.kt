/*
 * Bridges settings to a message monitor object and its service, both reached only by class name
 * through reflection. Two preferences, enabled and background, each defaulting to true, decide
 * whether the monitor is started. Every reflective call sits in runCatching, so lookup or
 * invocation failures are dropped silently, and the flows fall back to one fixed value.
 */
package com.synonix.app

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

object GoogleFreeNotifications {
    private const val PREFS = "message_notification_settings"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_BACKGROUND = "background"

    /**
     * Loads the monitor class and reads its static INSTANCE field, the singleton of a Kotlin
     * object. It throws if the class is absent, so each caller wraps it in runCatching.
     */
    private fun monitor(): Pair<Class<*>, Any> {
        val type = Class.forName("com.synonix.app.data.MessageNotifications")
        val instance = type.getField("INSTANCE").get(null)
        return type to instance
    }

    fun ensureConfigured(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // A default is written only for a key never stored, so a user's earlier false survives.
        if (!prefs.contains(KEY_ENABLED)) editor.putBoolean(KEY_ENABLED, true)
        if (!prefs.contains(KEY_BACKGROUND)) editor.putBoolean(KEY_BACKGROUND, true)
        editor.apply()
        runCatching {
            val (type, monitor) = monitor()
            // Channels are created first, on every call, before the monitor may be started.
            type.getMethod("channels", Context::class.java).invoke(monitor, app)
            if (prefs.getBoolean(KEY_ENABLED, true) && prefs.getBoolean(KEY_BACKGROUND, true)) {
                type.getMethod("start", Context::class.java).invoke(monitor, app)
            }
        }
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        val app = context.applicationContext
        runCatching {
            val (type, monitor) = monitor()
            // javaPrimitiveType makes getMethod match a primitive boolean parameter. The boxed
            // class would raise NoSuchMethodException, which runCatching hides.
            type
                .getMethod("setEnabled", Context::class.java, Boolean::class.javaPrimitiveType)
                .invoke(monitor, app, enabled)
            // Starts only when background is also on. Enabled with background off leaves the
            // service as it is.
            if (enabled && app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_BACKGROUND, true)) {
                type.getMethod("start", Context::class.java).invoke(monitor, app)
            } else if (!enabled) {
                stopService(app)
            }
        }
    }

    fun setBackground(context: Context, enabled: Boolean) {
        val app = context.applicationContext
        runCatching {
            val (type, monitor) = monitor()
            type
                .getMethod("setBackground", Context::class.java, Boolean::class.javaPrimitiveType)
                .invoke(monitor, app, enabled)
            // Turning background off does not stop the service here; only setEnabled(false) does.
            if (enabled && app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)) {
                type.getMethod("start", Context::class.java).invoke(monitor, app)
            }
        }
    }

    /**
     * On failure this returns flowOf(false), which emits false once and completes.
     */
    fun runningFlow(): Flow<Boolean> = runCatching {
        val (type, monitor) = monitor()
        @Suppress("UNCHECKED_CAST")
        type.getMethod("getRunning").invoke(monitor) as Flow<Boolean>
    }.getOrElse { flowOf(false) }

    /**
     * Uses the same fallback scheme, emitting one fixed status label.
     */
    fun connectionFlow(): Flow<String> = runCatching {
        val (type, monitor) = monitor()
        @Suppress("UNCHECKED_CAST")
        type.getMethod("getConnection").invoke(monitor) as Flow<String>
    }.getOrElse { flowOf("未连接") }

    /**
     * Checks only the preferences and starts the service by class name, without touching the
     * monitor object. A start refused by the system is swallowed.
     */
    fun restartIfConfigured(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_ENABLED, true) && prefs.getBoolean(KEY_BACKGROUND, true)) {
            runCatching {
                context.startForegroundService(Intent().setClassName(context, "com.synonix.app.data.MessageMonitorService"))
            }
        }
    }

    fun sendTest(context: Context): Boolean = ServerNotificationBridge.test(context)

    /**
     * Stopping a service that is not running just returns false.
     */
    private fun stopService(context: Context) {
        context.stopService(Intent().setClassName(context, "com.synonix.app.data.MessageMonitorService"))
    }
}
