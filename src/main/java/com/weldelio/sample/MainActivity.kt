/*
 * Builds a one-column screen in code, with fields for server, access code, room and name, and
 * buttons that act on the current Room. Join first gets a token from the staging server on the IO
 * dispatcher, then replaces any earlier room with a new one. It shows the room's state and events,
 * and it refreshes an audio summary once a second while the call stays connected. All work runs in
 * one main-thread scope whose handler writes any failure to the log, so a thrown error such as
 * "Join a room first" only adds a line.
 */
package com.weldelio.sample

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.weldelio.Room
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

class MainActivity : Activity() {
  // Any failure shows its message, and the screen stays usable.
  private val scope = MainScope() + CoroutineExceptionHandler { _, error -> log.append("${error.message ?: error}\n") }
  private var room: Room? = null
  private lateinit var server: EditText
  private lateinit var code: EditText
  private lateinit var roomName: EditText
  private lateinit var identity: EditText
  private lateinit var mute: Button
  private lateinit var speaker: Button
  private lateinit var status: TextView
  private lateinit var log: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    fun field(hint: String, value: String = "") = EditText(this).apply { this.hint = hint; setText(value); column.addView(this) }
    // UNDISPATCHED runs the action at once on the click's main thread, up to its first suspension.
    // Inside the action, the Button is the receiver, so `text` is that button's label.
    fun button(label: String, action: suspend Button.() -> Unit) = Button(this).apply { text = label; setOnClickListener { scope.launch(start = CoroutineStart.UNDISPATCHED) { action() } }; column.addView(this) }
    server = field("Server (https://host:port)")
    code = field("Access code")
    roomName = field("Room", "test")
    identity = field("Name", "android")
    button("Join") {
      // Without the permission, join waits for onRequestPermissionsResult instead of running here.
      if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) join()
      else requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
    }
    // Clearing room also ends join's status loop, because that loop checks `room === next`.
    button("Leave") { room?.disconnect(); room = null }
    mute = button("Mute") {
      // The label holds the state: "Mute" means the microphone is on. Tapping "Mute" disables the
      // microphone and changes the label to "Unmute". If no room exists, joined() throws before
      // the label changes.
      val muted = text == "Mute"
      joined().localParticipant.setMicrophoneEnabled(!muted)
      text = if (muted) "Unmute" else "Mute"
    }
    speaker = button("Speaker") {
      // This works the same way: "Speaker" turns the speakerphone on and changes the label to
      // "Earpiece".
      val speaker = text == "Speaker"
      joined().setSpeakerphoneEnabled(speaker)
      text = if (speaker) "Earpiece" else "Speaker"
    }
    // The check blocks on network calls, so it runs on IO, and its report replaces the whole log.
    button("Check connection") { log.text = withContext(Dispatchers.IO) { StagingConnection(this@MainActivity).diagnose(server.text.toString()) } }
    button("Audio check") { log.text = withContext(Dispatchers.IO) { AudioDiagnostics.report(joined(), identity.text.toString()) } }
    status = TextView(this).also(column::addView)
    log = TextView(this).also(column::addView)
    setContentView(ScrollView(this).apply { addView(column) })
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    // A denial, or an empty result from a cancelled request, only adds a line to the log.
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) scope.launch { join() }
    else log.append("Microphone permission is needed to join\n")
  }

  /**
   * The room is closed before the scope is cancelled, so the call ends even while join's loop is
   * still suspended.
   */
  override fun onDestroy() {
    room?.close()
    scope.cancel()
    super.onDestroy()
  }

  private fun joined() = room ?: error("Join a room first")

  /**
   * If the token request throws, the current room is left connected and unchanged, and the scope's
   * handler logs the message.
   */
  private suspend fun join() {
    val url = server.text.toString()
    val token = withContext(Dispatchers.IO) {
      StagingConnection(this@MainActivity).join(url, code.text.toString(), roomName.text.toString(), identity.text.toString())
    }
    // The old room is disconnected and the new one stored before connect, so the buttons act on
    // the new room during connect. The labels are reset to their first state.
    room?.disconnect()
    val next = Room(this).also { room = it }
    mute.text = "Mute"
    speaker.text = "Speaker"
    // The two collectors start UNDISPATCHED, so they subscribe before connect and see its earliest
    // state and events.
    scope.launch(start = CoroutineStart.UNDISPATCHED) { next.connectionState.collect { status.text = it } }
    scope.launch(start = CoroutineStart.UNDISPATCHED) { next.events.collect { log.append("$it\n") } }
    next.connect(url, token)
    // The loop stops once Leave or a later join replaces room, or when the state is no longer
    // "connected". If connect ends in another state, the loop never runs.
    while (room === next && next.connectionState.value == "connected") {
      status.text = "connected\n${AudioDiagnostics.summary(next.getStats())}"
      delay(1_000)
    }
  }
}
