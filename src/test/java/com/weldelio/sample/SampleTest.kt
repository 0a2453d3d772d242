package com.weldelio.sample

import android.app.Activity
import android.os.Looper
import com.weldelio.ConnectOptions
import com.weldelio.Room
import com.weldelio.until
import host.allow
import host.screen
import host.tap
import host.type
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import staging.StagingServer

@RunWith(RobolectricTestRunner::class)
class SampleTest {
  /**
   * Port 0 lets the system pick a free port, and url uses the port the server actually bound.
   * JUnit makes a new instance for each test, so each test has its own server.
   */
  private val server = StagingServer.start(0, "letmein")
  private val url = "https://127.0.0.1:${server.address.port}"
  private val staging = StagingConnection(RuntimeEnvironment.getApplication())

  @After fun stop() = server.stop(0)

  private fun refusal(block: () -> Unit) = runCatching(block).exceptionOrNull()!!.message!!
  /**
   * The action runs once, then the main looper is idled and the screen read again until the text
   * appears or until times out after 10 s.
   */
  private fun Activity.showsAfter(text: String, action: () -> Unit) { action(); until { shadowOf(Looper.getMainLooper()).idle(); text in screen() } }

  @Test fun joinGivesATokenThatARoomConnectsWith() = runBlocking {
    val room = Room(RuntimeEnvironment.getApplication())
    room.connect(url, staging.join(url, "letmein", "test", "ada"), ConnectOptions(audioDevice = false))
    assertEquals("connected", room.connectionState.value)
    room.disconnect()
    // Each refusal message is checked as given, from the 403 for a wrong code to the checks on the
    // server URL and on an empty code.
    assertEquals("Wrong access code", refusal { staging.join(url, "nope", "test", "ada") })
    assertEquals("Use an HTTPS server origin", refusal { staging.join("$url/api", "letmein", "test", "ada") })
    assertEquals("Enter the private staging access code", refusal { staging.join(url, "", "test", "ada") })
  }

  @Test fun diagnoseAndJoinReportTheServerDown() {
    assertTrue(staging.diagnose(url).let { "System default HTTPS: OK" in it && "Current-network HTTPS: OK" in it })
    server.stop(0)
    // With the server stopped, join throws an IOException with a network-specific prefix, while
    // diagnose returns the connection error in its report instead of throwing.
    assertTrue(assertThrows(IOException::class.java) { staging.join(url, "letmein", "test", "ada") }.message!!.startsWith("Join request failed on mobile data: "))
    assertTrue(staging.diagnose(url).contains("System default HTTPS: ConnectException: Connection refused"))
  }

  @Test fun screenJoinsMutesChecksAndLeaves() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.type("Server", url)
    activity.tap("Join")
    // The first Join tap only requests permission. allow delivers the grant, and join then runs
    // with an empty access code, so the refusal shows in the log.
    activity.showsAfter("Enter the private staging access code") { activity.allow() }
    activity.type("Access code", "letmein")
    activity.showsAfter("ParticipantConnected(identity=echo)") { activity.tap("Join") }
    // idleFor moves the main looper's clock forward 1 s, so delayed work, such as join's
    // once-a-second refresh, runs.
    activity.showsAfter("Microphone muted in this call") { activity.tap("Mute"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    activity.showsAfter("Current-network HTTPS: OK") { activity.tap("Check connection") }
    activity.showsAfter("5s: connected") { activity.tap("Audio check") }
    activity.showsAfter("disconnected") { activity.tap("Leave") }
  }
}
