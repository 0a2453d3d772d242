/*
 * Declares JNI entry points into the owned_rtc_jni native library, which the object's initializer
 * loads when the object is first used.
 */
package com.weldelio

internal object NativeBridge {
    init {
        System.loadLibrary("owned_rtc_jni")
    }

    @JvmStatic external fun diagnostics(): String
    /**
     * The returned Long handle is passed to every later call except diagnostics.
     */
    @JvmStatic external fun create(): Long
    @JvmStatic external fun connect(handle: Long, url: String, token: String, options: String): String
    @JvmStatic external fun reconnect(handle: Long)
    @JvmStatic external fun mute(handle: Long, muted: Boolean)
    @JvmStatic external fun poll(handle: Long): String
    @JvmStatic external fun read(handle: Long, pcm: ShortArray): Int
    @JvmStatic external fun write(handle: Long, pcm: ShortArray): Int
    @JvmStatic external fun stats(handle: Long): String
    @JvmStatic external fun close(handle: Long)
}
