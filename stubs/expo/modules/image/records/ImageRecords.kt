/*
 * Stand-ins for the Expo image module's load event records, which no registry serves.
 */
package expo.modules.image.records

data class ImageSource(
    val url: String,
    val width: Int,
    val height: Int,
    val mediaType: String?,
    val isAnimated: Boolean
)

data class ImageLoadEvent(val cacheType: String, val source: ImageSource)
