/*
 * Noise suppression levels, each carrying a mode string for native code.
 */
package com.weldelio

enum class NoiseSuppression(internal val nativeMode: String) {
    OFF("off"),
    /**
     * PLATFORM sends the same native mode as OFF.
     */
    PLATFORM("off"),
    BALANCED("balanced"),
    STRONG("strong"),
}
