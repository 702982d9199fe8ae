/*
 * Stand-in for androidx.activity.result.ActivityResultRegistry: registers a result callback at any
 * time (not only before the activity starts), as the keyed register call does.
 */
package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContract

abstract class ActivityResultRegistry {
    abstract fun <I, O> register(key: String, contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>): ActivityResultLauncher<I>
}
