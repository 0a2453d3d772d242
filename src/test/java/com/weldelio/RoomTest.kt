/*
 * Runs Room under Robolectric, with a fake microphone and an "echo" peer that sends back what it
 * gets. One test follows a full call through the audio device and its teardown. Others cover mute
 * and audio-focus loss, frames that the app writes and reads itself, reconnects, the foreground
 * CallService, and refused connects. Events reach a thread-safe list from an IO collector, so
 * checks on them and on counters wait with until instead of asserting at once.
 */
package com.weldelio

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import android.net.ConnectivityManager
import android.security.FrameworkNetworkSecurityPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetwork

/**
 * The condition is polled every 10 ms for up to 10 s, and check throws "Timed out" after that.
 * Because the condition is tested before the deadline, one that turns true at the last poll still
 * passes.
 */
fun until(condition: () -> Boolean) { val end = System.currentTimeMillis() + 10_000; while (!condition()) { check(System.currentTimeMillis() < end) { "Timed out" }; Thread.sleep(10) } }

@RunWith(RobolectricTestRunner::class)
class RoomTest {
	private val app = RuntimeEnvironment.getApplication()
	private val audio = app.getSystemService(AudioManager::class.java)
	private val url = "wss://rtc.example/call"

	@Before fun setUp() {
		// connectRefusals shows that connect refuses without this permission, so every test grants
		// it first.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
		// A microphone that hears a constant 1000, so each RMS is 1000.
		ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource { override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean) = size.also { data.fill(1000, offset, offset + size); Thread.sleep(2) } })
	}

	// Collects the room's events from before connect on.
	private fun recordEvents(room: Room) = java.util.concurrent.CopyOnWriteArrayList<RoomEvent>().also { events -> CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) { room.events.collect { events += it } } }
	/**
	 * Returns the message of the exception that connect throws. If connect succeeds, `!!` fails
	 * the test instead.
	 */
	private fun refusal(room: Room, url: String, token: String = "token", options: ConnectOptions = ConnectOptions()) = runCatching { runBlocking { room.connect(url, token, options) } }.exceptionOrNull()!!.message
	/**
	 * Reads one long counter from a named group of getStats, for example Media/Sent or
	 * Playout/Played.
	 */
	private fun Room.count(group: String, name: String) = getStats().getJSONObject(group).getLong(name)

	@Test fun callRunsThroughTheAudioDeviceAndTearsDown() = runBlocking {
		// Registering a noise-suppression effect makes NoiseSuppressor available, so PLATFORM
		// takes effect and the stats report "platform".
		ShadowAudioEffect.addEffect(AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_NS.toString(), "0f8d0d2a-59e5-45fe-b6e4-248c8a799109", "Pre Processing", "NS", "platform"))
		// Two communication devices let setSpeakerphoneEnabled switch between speaker and
		// earpiece.
		shadowOf(audio).setAvailableCommunicationDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
		val room = Room(app); val events = recordEvents(room)
		room.connect(url, "token", ConnectOptions(maxBitrate = 24_000, audioProcessing = AudioProcessingOptions(NoiseSuppression.PLATFORM)))
		assertEquals("connected", room.connectionState.value)
		// Room keeps a count of open native rooms: 1 while connected, and back to 0 after
		// disconnect.
		assertEquals(1, Room.nativeDiagnostics.getInt("openRooms"))
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
		assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
		assertSame(room, CallService.activeRoom)
		until { events.containsAll(listOf(RoomEvent.ConnectionStateChanged("connected"), RoomEvent.ParticipantConnected("echo"), RoomEvent.QualityChanged(24_000))) }
		// The microphone's frames go out, come back from the echo peer and play; a level takes a full second.
		until { room.getStats().getJSONObject("AudioDevice").getDouble("playoutRms") > 0 }
		val device = room.getStats().getJSONObject("AudioDevice")
		// playoutRms equals captureRms, so frames come back through the echo peer with the same
		// level.
		assertEquals(1000.0, device.getDouble("captureRms"), 0.01); assertEquals(1000.0, device.getDouble("playoutRms"), 0.01)
		assertEquals("platform", device.getString("noiseSuppression")); assertEquals(AudioManager.MODE_IN_COMMUNICATION, device.getInt("audioMode"))
		room.setSpeakerphoneEnabled(true)
		assertEquals("speaker", room.getStats().getJSONObject("AudioDevice").getString("communicationRoute"))
		room.setSpeakerphoneEnabled(false)
		assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice!!.type)
		// A second connect is refused and leaves the call running.
		assertEquals("Create a new Room for each call", refusal(room, url)); assertEquals("connected", room.connectionState.value)
		// Disconnect undoes each connect effect checked above: the state, the audio mode,
		// activeRoom and the service.
		room.disconnect()
		assertEquals("disconnected", room.connectionState.value); assertEquals("disconnected", room.getStats().getString("State"))
		assertEquals(0, Room.nativeDiagnostics.getInt("openRooms"))
		assertEquals(AudioManager.MODE_NORMAL, audio.mode); assertNull(CallService.activeRoom)
		assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
		// A disconnected room still refuses a new connect, the same as a connected one.
		assertEquals("Create a new Room for each call", refusal(room, url))
	}

	@Test fun muteAndAudioFocusLossStopSendingAndPlayout() = runBlocking {
		val room = Room(app); val events = recordEvents(room)
		room.connect(url, "token")
		// Playout is seen moving before the mute, so a counter that stays fixed afterwards means
		// sending stopped, not that it never began.
		until { room.count("Playout", "Played") > 0 }
		room.localParticipant.setMicrophoneEnabled(false)
		until { RoomEvent.ParticipantMuted("echo", true) in events }
		// Over 100 ms, a running capture would send several 20 ms frames, so an unchanged Sent
		// count shows sending has stopped.
		var sent = room.count("Media", "Sent"); Thread.sleep(100); assertEquals(sent, room.count("Media", "Sent"))
		room.localParticipant.setMicrophoneEnabled(true)
		until { room.count("Media", "Sent") > sent }
		val listener = shadowOf(audio).lastAudioFocusRequest.listener
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
		// The first ParticipantMuted event came from the explicit mute, so a second one comes from
		// the transient focus loss.
		until { events.count { it == RoomEvent.ParticipantMuted("echo", true) } == 2 }
		sent = room.count("Media", "Sent"); val played = room.count("Playout", "Played"); Thread.sleep(100)
		// Focus loss stops both sending and playout, unlike mute, which stops only sending.
		assertEquals(sent, room.count("Media", "Sent")); assertEquals(played, room.count("Playout", "Played"))
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
		until { room.count("Media", "Sent") > sent && room.count("Playout", "Played") > played }
		room.disconnect()
	}

	/**
	 * With audioDevice = false, no service starts, speakerphone is refused, and the test moves
	 * 960-sample frames through writePCM and readPCM itself.
	 */
	@Test fun appFramesReconnectsAndClose() = runBlocking {
		val room = Room(app); val events = recordEvents(room)
		room.connect("https://rtc.example", "token", ConnectOptions(audioDevice = false))
		assertNull(shadowOf(app).nextStartedService)
		assertEquals("This room does not own an audio device", runCatching { room.setSpeakerphoneEnabled(true) }.exceptionOrNull()!!.message)
		val frame = ShortArray(960) { it.toShort() }; val echo = ShortArray(960)
		// One frame comes back from the echo equal to the one written. A second read finds nothing
		// and returns false, and a 100-sample frame is refused.
		assertTrue(room.writePCM(frame)); assertTrue(room.readPCM(echo)); assertArrayEquals(frame, echo)
		assertFalse(room.readPCM(echo))
		assertFalse(room.writePCM(ShortArray(100)))
		until { events.any { it is RoomEvent.Error } }
		room.reconnect()
		until { events.containsAll(listOf(RoomEvent.ConnectionStateChanged("reconnecting"), RoomEvent.ParticipantDisconnected("echo"))) }
		// A switch of the default network asks for a reconnect too.
		shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(42))
		// A new default network causes a second "reconnecting" state after the manual reconnect.
		until { events.count { it == RoomEvent.ConnectionStateChanged("reconnecting") } == 2 }
		room.close()
		until { room.connectionState.value == "disconnected" }
		// After close, writePCM returns false instead of throwing.
		assertFalse(room.writePCM(frame))
	}

	@Test fun callServiceKeepsTheCallInTheForegroundAndEndsItWithTheTask() = runBlocking {
		val room = Room(app)
		room.connect(url, "token")
		// The service is built from the intent that connect started, and onCreate and
		// onStartCommand are run, so a foreground notification exists. onTaskRemoved then closes
		// activeRoom.
		val service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
		assertNotNull(shadowOf(service).lastForegroundNotification)
		service.onTaskRemoved(null)
		until { room.connectionState.value == "disconnected" }
	}

	@Test fun connectRefusals() {
		// Cleartext traffic is turned off for both refusals, and turned back on in finally so
		// later tests are not affected.
		libcore.net.NetworkSecurityPolicy.setInstance(FrameworkNetworkSecurityPolicy(false))
		try { assertEquals("Cleartext signaling is disabled; use HTTPS", refusal(Room(app), url, options = ConnectOptions(fallbackUrls = listOf("http://rtc.example"))))
			assertEquals("Cleartext signaling is disabled; use HTTPS", refusal(Room(app), "WS://rtc.example")) }
		finally { libcore.net.NetworkSecurityPolicy.setInstance(FrameworkNetworkSecurityPolicy(true)) }
		assertEquals("Missing access token", refusal(Room(app), url, token = ""))
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
		assertEquals("RECORD_AUDIO permission is required", refusal(Room(app), url))
		// None of the refused rooms stays open in the native layer.
		assertEquals(0, Room.nativeDiagnostics.getInt("openRooms"))
	}
}
