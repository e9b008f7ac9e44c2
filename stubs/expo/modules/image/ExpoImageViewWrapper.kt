/*
 * Stand-in for the Expo image view wrapper, the app's image view, which no registry serves:
 * onLoad keeps the event where the caller can read it back.
 */
package expo.modules.image

import expo.modules.image.records.ImageLoadEvent

class ExpoImageViewWrapper {
    @JvmField var loadEvent: ImageLoadEvent? = null

    fun onLoad(event: ImageLoadEvent) {
        loadEvent = event
    }
}
