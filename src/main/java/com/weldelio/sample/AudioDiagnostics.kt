/*
 * Turns the JSON returned by a Room's stats into readable audio diagnostics. summary reads the
 * "AudioDevice" and "Media" objects once and returns warning lines followed by level, route and
 * packet lines. report polls room.getStats six times, one second apart, and writes one line per
 * sample plus the last raw stats object. Missing keys fall back to opt defaults and never throw.
 */
package com.weldelio.sample

import android.os.Build
import com.weldelio.Room
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.Locale

object AudioDiagnostics {
  /**
   * Converts a 16-bit PCM RMS value to dBFS as 20·log10(rms/32768). Values below 1 are clamped to
   * 1, so silence gives "-90 dBFS" (20·log10(1/32768) ≈ -90.3) and full scale 32768 gives "0
   * dBFS".
   */
  private fun level(value: Double): String =
    String.format(Locale.ROOT, "%.0f dBFS", 20 * kotlin.math.log10(value.coerceAtLeast(1.0) / 32768))

  fun summary(stats: JSONObject): String {
    // Without an AudioDevice object no warnings or levels are built.
    val device = stats.optJSONObject("AudioDevice") ?: return "Audio device is not active"
    val media = stats.optJSONObject("Media") ?: JSONObject()
    val warnings = buildList {
      // Defaulting to true means an absent key raises no warning.
      if (!device.optBoolean("focusGranted", true)) add("Audio paused: another app has audio focus")
      if (!device.optBoolean("microphoneEnabled", true)) add("Microphone muted in this call")
      if (device.optBoolean("systemMicrophoneMuted") || device.optBoolean("recordingSilenced")) {
        add("Android is silencing the microphone")
      }
      // The -1 default keeps a missing volume from being reported as zero.
      if (device.optInt("callVolume", -1) == 0) add("Call volume is zero")
      // A missing Media object or Received key reads as 0, so it also triggers this warning.
      if (media.optLong("Received") == 0L) add("No incoming audio packets yet")
    }
    val levels = listOf(
      "Mic: ${level(device.optDouble("captureRms", 0.0))} · decoded audio: ${level(device.optDouble("playoutRms", 0.0))}",
      "Output: ${device.optString("playoutRoute", "unavailable")} · call volume " +
        "${device.optInt("callVolume")}/${device.optInt("callVolumeMax")}",
      "Packets sent ${media.optLong("Sent")} · received ${media.optLong("Received")}",
    )
    // Warnings come first, then the three fixed level lines.
    return (warnings + levels).joinToString("\n")
  }

  suspend fun report(room: Room, identity: String): String {
    val lines = mutableListOf(
      "Owned RTC ${BuildConfig.VERSION_NAME} audio check · $identity",
      "Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
      "Levels are one-second PCM RMS windows; -90 dBFS is silence. Decoded level is measured before speaker volume.",
    )
    // Six one-second samples; no wait after the last one.
    repeat(6) { second ->
      val stats = room.getStats()
      val media = stats.optJSONObject("Media") ?: JSONObject()
      val device = stats.optJSONObject("AudioDevice") ?: JSONObject()
      val playout = stats.optJSONObject("Playout") ?: JSONObject()
      // device.opt prints "null" when recordingSilenced is absent, unlike focusGranted, which
      // prints false.
      lines += "${second}s: ${stats.optString("State")} TX=${media.optLong("Sent")} RX=${media.optLong("Received")} " +
        "played=${playout.optLong("Played")} micRMS=${device.optDouble("captureRms", 0.0).toInt()} " +
        "decodedRMS=${device.optDouble("playoutRms", 0.0).toInt()} focus=${device.optBoolean("focusGranted")} " +
        "silenced=${device.opt("recordingSilenced")} route=${device.optString("playoutRoute")}"
      // Only the sixth sample appends the whole stats JSON.
      if (second == 5) lines += "Final counters: $stats"
      if (second < 5) delay(1_000)
    }
    return lines.joinToString("\n")
  }
}
