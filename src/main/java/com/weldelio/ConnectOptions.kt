/*
 * Holds connection settings with defaults, where the default audioProcessing is chosen from
 * audioDevice.
 */
package com.weldelio

/**
 * With audioDevice = false and no explicit audioProcessing, noise suppression defaults to OFF.
 */
data class ConnectOptions(
    val transport: String = "auto",
    val maxBitrate: Int = 32_000,
    val audioDevice: Boolean = true,
    val foregroundService: Boolean = true,
    val fallbackUrls: List<String> = emptyList(),
    val audioProcessing: AudioProcessingOptions =
        if (audioDevice) AudioProcessingOptions()
        else AudioProcessingOptions(NoiseSuppression.OFF, false),
)
