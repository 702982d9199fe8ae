/* Stand-in for androidx.activity.result.PickVisualMediaRequest. */
package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia

class PickVisualMediaRequest(val mediaType: PickVisualMedia.VisualMediaType = PickVisualMedia.ImageAndVideo)
