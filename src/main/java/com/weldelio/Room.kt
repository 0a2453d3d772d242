/*
 * Runs one native voice call per instance. connect claims the room under a mutex, checks the URLs
 * and the microphone permission, creates a native handle and connects it with JSON settings. It
 * can then take over the audio mode, audio focus, a foreground service and an AudioDevice. A
 * polling coroutine turns native JSON messages into RoomEvent values and connection-state updates,
 * and a default-network callback asks the native side to reconnect. The AtomicLong handle is the
 * shared key: disconnect zeroes it first, which ends polling and fails an in-progress connect, and
 * then releases everything else under the same mutex.
 */
package com.weldelio

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.NetworkSecurityPolicy
import android.util.Base64

import java.io.Closeable
import java.net.URI
import java.util.concurrent.atomic.AtomicLong

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

class Room(context: Context) : Closeable {
	companion object {
		/**
		 * Each read calls the native side again and parses a new JSONObject, so a reply that is
		 * not JSON throws.
		 */
		val nativeDiagnostics: JSONObject get() = JSONObject(NativeBridge.diagnostics())
	}

	/**
	 * Before connect the handle is 0, so updateMute does nothing; the stored flag takes effect
	 * through the updateMute call at the end of connect.
	 */
	inner class LocalParticipant { fun setMicrophoneEnabled(enabled: Boolean) { microphoneEnabled = enabled; updateMute() } }
	private val app = context.applicationContext
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	private val lock = Mutex()
	/**
	 * 0 means no native room. disconnect swaps it to 0, and the poll loop and connect both compare
	 * it with the value they created.
	 */
	internal val handle = AtomicLong()
	/**
	 * Set by the first connect and by disconnect, so a Room that was disconnected, even before
	 * connecting, refuses connect.
	 */
	private var used = false
	private var poll: Job? = null
	private var networkCallback: ConnectivityManager.NetworkCallback? = null
	private var focus: AudioFocusRequest? = null
	private var serviceStarted = false
	private val audioFocusLock = Any()
	@Volatile private var audio: AudioDevice? = null
	@Volatile internal var microphoneEnabled = true
	/**
	 * Starts true so rooms without an audio device are never muted because of focus.
	 */
	@Volatile internal var focusGranted = true
	@Volatile private var ownsAudioMode = false
	private var previousMode = AudioManager.MODE_NORMAL
	/**
	 * tryEmit never suspends: when collectors lag and all 32 extra slots are full, new events are
	 * dropped rather than stalling the poll loop.
	 */
	private val _events = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 32)
	/**
	 * Set here to "disconnected", "connecting" or "connected", or to any state string the native
	 * side reports.
	 */
	private val _state = MutableStateFlow("disconnected")
	val events: SharedFlow<RoomEvent> = _events.asSharedFlow()
	val connectionState: StateFlow<String> = _state.asStateFlow()
	val localParticipant = LocalParticipant()

	// The native side stays muted while the user muted the microphone or audio focus is lost.
	private fun updateMute() { val id = handle.get(); if (id != 0L) scope.launch { NativeBridge.mute(id, !microphoneEnabled || !focusGranted) } }
	internal fun event(value: RoomEvent) { _events.tryEmit(value) }
	suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) = withContext(Dispatchers.IO) {
		// Only the connect that claimed the room tears it down on failure, so a refused second connect
		// leaves the call running.
		var claimed = false
		try { lock.withLock {
		// A second connect throws here with claimed still false, so the catch leaves the existing
		// call alone.
		check(!used) { "Create a new Room for each call" }; used = true; claimed = true
		// Every URL, fallbacks included, may use plain HTTP or WS only if the platform permits
		// cleartext for that host.
		for (candidate in listOf(url) + options.fallbackUrls) { val uri = URI(candidate); check(uri.scheme?.lowercase() !in listOf("http", "ws") || NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(uri.host)) { "Cleartext signaling is disabled; use HTTPS" } }
		check(!options.audioDevice || app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) { "RECORD_AUDIO permission is required" }
		// A zero handle means the native allocation failed and nothing has to be closed.
		val created = NativeBridge.create(); check(created != 0L) { "Cannot allocate native room" }
		handle.set(created); _state.value = "connecting"
		// Serialised settings have the shape
		// {"audioProcessing":{"noiseSuppression":…,"levelControl":…},"fallbackUrls":[…],"transport":…,"maxBitrate":…,"rootCAPem":…}.
		val settings = JSONObject().put("audioProcessing", JSONObject().put("noiseSuppression", options.audioProcessing.noiseSuppression.nativeMode).put("levelControl", options.audioProcessing.levelControl)).put("fallbackUrls", JSONArray(options.fallbackUrls)).put("transport", options.transport).put("maxBitrate", options.maxBitrate).put("rootCAPem", androidRoots()).toString()
		val error = NativeBridge.connect(created, url, token, settings)
		// If disconnect ran while NativeBridge.connect was blocking, the handle is already 0 and
		// this check fails; the catch's disconnect then skips the native close because the handle
		// is 0.
		if (error != null) throw IllegalStateException(error); check(handle.get() == created) { "Connect cancelled" }
		if (options.audioDevice) {
			// The previous mode is saved before it is changed, and ownsAudioMode is set at once so
			// a failure later in connect still restores it.
			val manager = app.getSystemService(AudioManager::class.java); previousMode = manager.mode; manager.mode = AudioManager.MODE_IN_COMMUNICATION; ownsAudioMode = true
			// Only AUDIOFOCUS_GAIN counts as granted, so any transient loss or ducking disables
			// playback and mutes capture. The listener runs on the main looper.
			focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener({ value -> synchronized(audioFocusLock) { focusGranted = value == AudioManager.AUDIOFOCUS_GAIN; audio?.setPlaybackEnabled(focusGranted) }; updateMute() }, Handler(Looper.getMainLooper())).build()
			check(manager.requestAudioFocus(focus!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { "Audio focus unavailable" }
			if (options.foregroundService) { CallService.activeRoom = this@Room; app.startForegroundService(Intent(app, CallService::class.java)); serviceStarted = true }
			// An AudioDevice failure is reported as an Error event and then tears the room down
			// asynchronously through close.
			val device = AudioDevice(created, options.audioProcessing) { message -> event(RoomEvent.Error(message)); close() }
			// audio is assigned and the current focus applied under the listener's lock, so a
			// focus change between start and this assignment is not lost.
			device.start(); synchronized(audioFocusLock) { audio = device; device.setPlaybackEnabled(focusGranted) }
		}
		// Sends the combined mute state now that the native handle exists.
		updateMute()
		val manager = app.getSystemService(ConnectivityManager::class.java)
		// Ask the native side to reconnect whenever the default network changes or goes away.
		val callback = object : ConnectivityManager.NetworkCallback() { private var current: Network? = manager.activeNetwork
			// current starts at the active network, so the first onAvailable for that network does
			// not reconnect. A switch, for example from Wi‑Fi to cellular, does.
			override fun onAvailable(network: Network) { if (current != null && current != network) NativeBridge.reconnect(created); current = network }
			// Only losing the tracked network triggers a reconnect; the next onAvailable then
			// finds current null and just records the new network.
			override fun onLost(network: Network) { if (current == network) { current = null; NativeBridge.reconnect(created) } } }
		manager.registerDefaultNetworkCallback(callback); networkCallback = callback
		// Polls until disconnect zeroes the handle. A null poll result and unknown message types
		// are skipped. A native "disconnected" state starts an asynchronous teardown and leaves
		// the loop.
		poll = scope.launch { while (isActive && handle.get() == created) { val data = NativeBridge.poll(created) ?: continue; val message = JSONObject(data); when (message.optString("type") ?: continue) {
			"participant_joined" -> event(RoomEvent.ParticipantConnected(message.optString("identity")))
			"participant_left" -> event(RoomEvent.ParticipantDisconnected(message.optString("identity")))
			"muted" -> event(RoomEvent.ParticipantMuted(message.optString("identity"), message.optBoolean("muted")))
			"quality" -> event(RoomEvent.QualityChanged(message.optInt("bitrate")))
			"error" -> event(RoomEvent.Error(message.optString("error")))
			"connectionStateChanged" -> { val state = message.getString("state"); _state.value = state; event(RoomEvent.ConnectionStateChanged(state)); if (state == "disconnected") { close(); break } }
		} } }
		// Reached only after every earlier step succeeded; any exception runs disconnect in the
		// catch before it is rethrown.
		_state.value = "connected"
		} } catch (error: Exception) { if (claimed) withContext(kotlinx.coroutines.NonCancellable) { disconnect() }; throw error }
	}
	fun setSpeakerphoneEnabled(enabled: Boolean) {
		// Routing is allowed only while this room holds MODE_IN_COMMUNICATION.
		check(ownsAudioMode) { "This room does not own an audio device" }
		val manager = app.getSystemService(AudioManager::class.java)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			val type = if (enabled) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
			// If no device of the requested type is listed, the route stays unchanged without an
			// error; a refused selection throws.
			manager.availableCommunicationDevices.firstOrNull { it.type == type }?.let { check(manager.setCommunicationDevice(it)) { "Audio route unavailable" } }
		} else @Suppress("DEPRECATION") run { manager.isSpeakerphoneOn = enabled }
	}
	// A complete frame is 960 samples.
	fun writePCM(frame: ShortArray) = NativeBridge.write(handle.get(), frame) == 960
	/**
	 * Like writePCM, this returns true only when exactly one full frame was transferred.
	 */
	fun readPCM(frame: ShortArray) = NativeBridge.read(handle.get(), frame) == 960
	/**
	 * The AudioDevice section appears only while a device is open. effectiveMicrophoneEnabled is
	 * false when either the user mute or lost focus applies. AudioManager queries sit in
	 * runCatching so a failure there keeps the other fields.
	 */
	fun getStats(): JSONObject { val stats = JSONObject(NativeBridge.stats(handle.get())); audio?.let { device -> stats.put("AudioDevice", device.processingStats().put("focusGranted", focusGranted).put("microphoneEnabled", microphoneEnabled).put("effectiveMicrophoneEnabled", microphoneEnabled && focusGranted).also { diagnostics -> runCatching { val manager = app.getSystemService(AudioManager::class.java); diagnostics.put("systemMicrophoneMuted", manager.isMicrophoneMute).put("audioMode", manager.mode).put("callVolume", manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)).put("callVolumeMax", manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) diagnostics.put("communicationRoute", audioRouteName(manager.communicationDevice)) } }) }; return stats }
	fun reconnect() = NativeBridge.reconnect(handle.get())
	/**
	 * The handle is zeroed and the native room closed before the lock is taken, so a connect
	 * holding the lock is interrupted. NonCancellable lets teardown finish even if the caller is
	 * cancelled. Repeat calls find a zero handle and null fields and change nothing further, apart
	 * from setting the state again.
	 */
	suspend fun disconnect() = withContext(Dispatchers.IO + kotlinx.coroutines.NonCancellable) { val id = handle.getAndSet(0); if (id != 0L) NativeBridge.close(id); lock.withLock { used = true; poll?.cancelAndJoin(); poll = null; networkCallback?.let { runCatching { app.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } }; networkCallback = null; val closingAudio = synchronized(audioFocusLock) { audio.also { audio = null } }; closingAudio?.close(); app.getSystemService(AudioManager::class.java).also { manager -> focus?.let(manager::abandonAudioFocusRequest); focus = null; if (ownsAudioMode) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.clearCommunicationDevice(); manager.mode = previousMode; ownsAudioMode = false } }; if (CallService.activeRoom === this@Room) CallService.activeRoom = null; if (serviceStarted) { app.stopService(Intent(app, CallService::class.java)); serviceStarted = false }; _state.value = "disconnected"; scope.cancel() } }
	/**
	 * Returns at once; teardown runs later on the room's own scope.
	 */
	override fun close() { scope.launch { disconnect() } }
	// System trust anchors as PEM, handed to the native TLS stack.
	private fun androidRoots(): String { val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); factory.init(null as java.security.KeyStore?); return factory.trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.toList() }.joinToString("\n") { "-----BEGIN CERTIFICATE-----\n${Base64.encodeToString(it.encoded, Base64.NO_WRAP)}\n-----END CERTIFICATE-----" } }
}
