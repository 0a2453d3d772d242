/*
 * Holds a call's processing choices; AudioDevice reads noiseSuppression from it.
 */
package com.weldelio

data class AudioProcessingOptions(val noiseSuppression: NoiseSuppression = NoiseSuppression.BALANCED, val levelControl: Boolean = true)
