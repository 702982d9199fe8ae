/* Stand-in for androidx.activity.result.contract's ActivityResultContract and ActivityResultContracts: the contracts the app uses. */
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
    open fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? = null
    class SynchronousResult<T>(val value: T)
}

/**
 * Holds only these contracts; the library's set also has TakePicture, GetMultipleContents,
 * CaptureVideo and others.
 */
class ActivityResultContracts private constructor() {
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun createIntent(context: Context, input: Intent) = input
        override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    }

    open class GetContent : ActivityResultContract<String, Uri?>() {
        override fun createIntent(context: Context, input: String) =
            Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(input)
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }

    open class CreateDocument(private val mimeType: String) : ActivityResultContract<String, Uri?>() {
        override fun createIntent(context: Context, input: String) =
            Intent(Intent.ACTION_CREATE_DOCUMENT).setType(mimeType).putExtra(Intent.EXTRA_TITLE, input)
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }

    open class OpenDocument : ActivityResultContract<Array<String>, Uri?>() {
        override fun createIntent(context: Context, input: Array<String>) =
            Intent(Intent.ACTION_OPEN_DOCUMENT).putExtra(Intent.EXTRA_MIME_TYPES, input).setType("*/*")
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }

    open class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        sealed interface VisualMediaType
        object ImageOnly : VisualMediaType
        object VideoOnly : VisualMediaType
        object ImageAndVideo : VisualMediaType

        /**
         * Always builds ACTION_PICK_IMAGES. The library falls back to another picker, such as
         * ACTION_OPEN_DOCUMENT, when the system photo picker is not available.
         */
        override fun createIntent(context: Context, input: PickVisualMediaRequest) =
            Intent(MediaStore.ACTION_PICK_IMAGES).setType(
                when (input.mediaType) {
                    ImageOnly -> "image/*"
                    VideoOnly -> "video/*"
                    ImageAndVideo -> "*/*"
                },
            )
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }

    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun createIntent(context: Context, input: Array<String>) =
            Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, input)
        override fun getSynchronousResult(context: Context, input: Array<String>): SynchronousResult<Map<String, Boolean>>? =
            if (input.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                SynchronousResult(input.associateWith { true })
            } else {
                null
            }
        override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
            if (resultCode != Activity.RESULT_OK || intent == null) return emptyMap()
            val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: return emptyMap()
            val results = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS) ?: return emptyMap()
            return permissions.indices.associate { permissions[it] to (results[it] == PackageManager.PERMISSION_GRANTED) }
        }

        companion object {
            const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
            const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
            const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
        }
    }

    class RequestPermission : ActivityResultContract<String, Boolean>() {
        private val multiple = RequestMultiplePermissions()
        override fun createIntent(context: Context, input: String) = multiple.createIntent(context, arrayOf(input))
        override fun getSynchronousResult(context: Context, input: String): SynchronousResult<Boolean>? =
            if (context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED) SynchronousResult(true) else null
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean = multiple.parseResult(resultCode, intent).values.firstOrNull() ?: false
    }
}
