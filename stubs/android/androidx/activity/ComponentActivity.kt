/*
 * Stand-in for androidx.activity.ComponentActivity (Google Maven only): a plain
 * android.app.Activity that is a LifecycleOwner / ViewModelStoreOwner, has an
 * OnBackPressedDispatcher and a tiny activity-result registry.
 */
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.ComposeHost
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    private val store = ViewModelStore()
    override val viewModelStore: ViewModelStore get() = store

    /** The Compose scene created by setContent (stand-in detail; tests drive it). */
    var composeHost: ComposeHost? = null
        internal set

    val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        composeHost?.close()
        composeHost = null
        if (!isChangingConfigurations) store.clear()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
    }

    // ---- activity results -------------------------------------------------------------
    private var nextRequestCode = 0x1000
    private val resultCallbacks = HashMap<Int, (Int, Intent?) -> Unit>()

    val activityResultRegistry: ActivityResultRegistry = object : ActivityResultRegistry() {
        // The key is ignored, so registering twice under one key gives two separate request codes;
        // the library's keyed registry reuses the entry for a repeated key.
        override fun <I, O> register(key: String, contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>) =
            registerForActivityResult(contract, callback)
    }

    /**
     * Registration works at any lifecycle state here. The library's ComponentActivity throws
     * IllegalStateException if this is called once the activity is at least STARTED.
     */
    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> {
        val requestCode = nextRequestCode++
        resultCallbacks[requestCode] = { code, data -> callback.onActivityResult(contract.parseResult(code, data)) }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                val sync = contract.getSynchronousResult(this@ComponentActivity, input)
                val intent = contract.createIntent(this@ComponentActivity, input)
                when {
                    sync != null -> callback.onActivityResult(sync.value)
                    intent.action == RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS ->
                        requestPermissions(intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS)!!, requestCode)
                    else -> @Suppress("DEPRECATION") startActivityForResult(intent, requestCode)
                }
            }
            override fun unregister() { resultCallbacks.remove(requestCode) }
            override val contract: ActivityResultContract<I, *> get() = contract
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val cb = resultCallbacks[requestCode] ?: return super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        cb(RESULT_OK, Intent().putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
            .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val cb = resultCallbacks[requestCode]
        if (cb != null) cb(resultCode, data) else @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
    }
}

abstract class OnBackPressedCallback(enabled: Boolean) {
    @get:JvmName("isEnabled") var isEnabled: Boolean = enabled
    internal var dispatcher: OnBackPressedDispatcher? = null
    abstract fun handleOnBackPressed()
    fun remove() { dispatcher?.remove(this) }
}

class OnBackPressedDispatcher(private val fallback: () -> Unit) {
    private val callbacks = ArrayDeque<OnBackPressedCallback>()
    /**
     * Only the unowned overload exists. The library also has addCallback(LifecycleOwner,
     * callback), which enables and removes the callback with the owner's lifecycle.
     */
    fun addCallback(callback: OnBackPressedCallback) { callback.dispatcher = this; callbacks.addLast(callback) }
    internal fun remove(callback: OnBackPressedCallback) { callbacks.remove(callback) }
    fun hasEnabledCallbacks(): Boolean = callbacks.any { it.isEnabled }
    fun onBackPressed() {
        val cb = callbacks.lastOrNull { it.isEnabled }
        if (cb != null) cb.handleOnBackPressed() else fallback()
    }
}
