package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContract

/**
 * Stand-in for androidx.activity.result.ActivityResultRegistry: registers a result callback at any
 * time (not only before the activity starts), as the keyed register call does.
 */
abstract class ActivityResultRegistry {
    abstract fun <I, O> register(key: String, contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>): ActivityResultLauncher<I>
}
