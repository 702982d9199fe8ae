/*
 * Handles device boot and replacement of this app's package by calling
 * GoogleFreeNotifications.restartIfConfigured with the application context; any other broadcast
 * action, or a null intent, does nothing.
 */
package com.synonix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MessageBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED ||
            intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            GoogleFreeNotifications.restartIfConfigured(context.applicationContext)
        }
    }
}
