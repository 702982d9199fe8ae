/* Stand-in for androidx.core.content.ContextCompat. */
package androidx.core.content

import android.content.Context

object ContextCompat {
    /**
     * Asks the context directly; androidx answers POST_NOTIFICATIONS below API 33 from whether
     * notifications are enabled.
     */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
