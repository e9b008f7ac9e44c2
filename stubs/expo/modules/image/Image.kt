/*
 * Stand-in for the Expo image module's Image class, which no registry serves; only its class
 * reference is used.
 */
package expo.modules.image

class Image
