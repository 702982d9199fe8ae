package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia

/** Stand-in for androidx.activity.result.PickVisualMediaRequest. */
class PickVisualMediaRequest(val mediaType: PickVisualMedia.VisualMediaType = PickVisualMedia.ImageAndVideo)
