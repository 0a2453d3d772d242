/*
 * Sends microphone audio into a native room and plays the room's audio to the call output, and
 * names the current output route for stats. start opens an AudioRecord and an AudioTrack, both 48
 * kHz mono 16-bit, then runs one capture thread and one playout thread that pass 960-sample frames
 * to and from NativeBridge under the same handle. The two threads share only the volatile running
 * and playing flags, and each feeds its own Level, whose rms processingStats reads from any
 * thread. start must come before setPlaybackEnabled or processingStats can report a route, and
 * close stops the streams, waits for the threads, then releases the streams and the suppressor.
 */
package com.weldelio

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.NoiseSuppressor
import android.os.Build

import kotlin.concurrent.thread
import kotlin.math.sqrt

import org.json.JSONObject

/**
 * A null device gives "none", and a type missing from this list is shown by its number, for
 * example "type 7". The Bluetooth SCO and A2DP types both give "bluetooth".
 */
internal fun audioRouteName(device: AudioDeviceInfo?): String = when (device?.type) {
	null -> "none"
	AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
	AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
	AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired headset"
	AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth"
	AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
	else -> "type ${device.type}"
}

/**
 * Moves 960-sample frames (20 ms at 48 kHz mono) from the microphone into the native room and from the room to the call output.
 */
internal class AudioDevice(private val handle: Long, private val processing: AudioProcessingOptions, private val onError: (String) -> Unit) {
	// RMS of the last completed second of 16-bit samples.
	private class Level { @Volatile var rms = 0.0; private var sum = 0.0; private var count = 0
		/**
		 * Each sample is squared as a Double, so a full-scale sample (32767² ≈ 1.07e9) cannot
		 * overflow an Int sum. The count is checked only after a whole frame, so with 960-sample
		 * frames it reaches exactly 48,000 after 50 frames. For example, a constant 1000 gives
		 * sqrt(50·960·1000² / 48,000) = 1000. Only rms is volatile, because sum and count belong
		 * to the one thread that calls add. Readers see the previous full second, or 0.0 before
		 * the first one.
		 */
		fun add(frame: ShortArray) { for (sample in frame) sum += sample * sample.toDouble(); count += frame.size; if (count >= 48_000) { rms = sqrt(sum / count); sum = 0.0; count = 0 } } }
	private var recorder: AudioRecord? = null
	private var track: AudioTrack? = null
	private var suppressor: NoiseSuppressor? = null
	private val threads = mutableListOf<Thread>()
	private val capture = Level()
	private val playout = Level()
	@Volatile private var running = false
	@Volatile private var playing = true

	fun start() {
		// The buffer is at least 7,680 bytes, which is 3,840 16-bit samples: four 960-sample
		// frames, or 80 ms at 48 kHz. The recorder is stored before its state is checked, so close
		// still releases one that failed to initialize.
		val record = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(AudioRecord.getMinBufferSize(48_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 7_680)).also { recorder = it }
		// On this early return, running stays false, so no thread is started and close only
		// releases what was created.
		if (record.state != AudioRecord.STATE_INITIALIZED) return onError("Microphone unavailable")
		// The platform suppressor is used only when PLATFORM is requested and the device offers
		// one. If create gives null, suppressor stays null and processingStats reports the
		// requested native mode instead.
		if (processing.noiseSuppression == NoiseSuppression.PLATFORM && NoiseSuppressor.isAvailable()) suppressor = NoiseSuppressor.create(record.audioSessionId)?.apply { enabled = true }
		// The output uses the same 7,680-byte floor as the recorder, so it also holds at least
		// four frames.
		val output = AudioTrack.Builder().setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setAudioFormat(AudioFormat.Builder().setSampleRate(48_000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()).setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(48_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 7_680)).build().also { track = it }
		if (output.state != AudioTrack.STATE_INITIALIZED) return onError("Call output unavailable")
		// running is set before the threads start; if it were set after, each loop could test
		// false at once and exit.
		running = true; record.startRecording(); output.play()
		// Short reads are dropped, so the Level and the room only ever get whole 960-sample
		// frames. A negative count ends the thread, and it is reported only while running, so a
		// read that close ends by stopping the recorder is not reported as an error.
		threads += thread(name = "weldelio-capture") { val frame = ShortArray(960); while (running) { val read = record.read(frame, 0, frame.size); if (read < 0) { if (running) onError("Microphone read failed: $read"); break }; if (read == frame.size) { capture.add(frame); NativeBridge.write(handle, frame) } } }
		// While playback is off, this thread sleeps one frame's time (20 ms) and does not read
		// from the room. A read that returns fewer than 960 samples writes nothing, and a failed
		// write is reported only while running, as on the capture side.
		threads += thread(name = "weldelio-playout") { val frame = ShortArray(960); while (running) { if (!playing) { Thread.sleep(20); continue }; if (NativeBridge.read(handle, frame) == frame.size) { playout.add(frame); val written = output.write(frame, 0, frame.size); if (written < 0) { if (running) onError("Call output write failed: $written"); break } } } }
	}
	/**
	 * The flag is set first so the playout thread stops writing before the track pauses. flush
	 * drops audio already buffered, so resuming does not play stale frames. Before start, track is
	 * null and only the flag changes.
	 */
	fun setPlaybackEnabled(enabled: Boolean) { playing = enabled; track?.run { if (enabled) play() else { pause(); flush() } } }
	/**
	 * recordingSilenced is false below Android Q and when there is no active recording
	 * configuration. noiseSuppression reads "platform" only while a suppressor exists and is
	 * enabled; otherwise it reports the option's native mode.
	 */
	fun processingStats(): JSONObject = JSONObject().put("captureRms", capture.rms).put("playoutRms", playout.rms).put("playoutRoute", audioRouteName(track?.routedDevice)).put("recordingSilenced", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && recorder?.activeRecordingConfiguration?.isClientSilenced == true).put("noiseSuppression", if (suppressor?.enabled == true) "platform" else processing.noiseSuppression.nativeMode)
	// Stopping first ends a blocked read or write, so both threads are done before anything is released.
	fun close() { running = false; runCatching { recorder?.stop() }; runCatching { track?.stop() }; threads.forEach { it.join(1_000) }; recorder?.release(); track?.release(); suppressor?.release() }
}
