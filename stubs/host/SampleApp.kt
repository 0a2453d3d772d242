/*
 * Shared view helpers find views by walking the decor view tree, and SampleTest uses them too. run
 * polls standard input every 50 ms and calls pump(0) while no line arrives, so the looper and
 * services keep running between commands.
 */
package host

import android.app.Activity
import android.app.Service
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.weldelio.sample.MainActivity
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

/*
 * Stand-in for the Android host that runs the sample app: it boots MainActivity under Robolectric with the tests'
 * settings, keeps the main looper running, runs the services that the app starts, and gives the app a microphone
 * that hears a 440 Hz tone at real time. It reads commands from standard input and prints the screen after each.
 */
fun main() {
  val result = JUnitCore.runClasses(SampleApp::class.java)
  result.failures.forEach { println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

fun View.views(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).views() } } ?: emptyList())
fun Activity.tap(label: String) = check(window.decorView.views().filterIsInstance<Button>().first { it.text == label }.performClick())
fun Activity.type(hint: String, text: String) = window.decorView.views().filterIsInstance<EditText>().first { it.hint.startsWith(hint) }.setText(text)
fun Activity.screen() = window.decorView.views().filterIsInstance<TextView>().joinToString("\n") { view ->
  when (view) { is EditText -> "${view.hint}: ${view.text}"; is Button -> "[${view.text}]"; else -> "${view.text}" }
}
// The person taps Allow on the permission request.
fun Activity.allow() {
  val request = shadowOf(this).lastRequestedPermission ?: error("No permission was requested")
  shadowOf(application).grantPermissions(*request.requestedPermissions)
  onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
}

@RunWith(RobolectricTestRunner::class)
class SampleApp {
  private val services = mutableListOf<ServiceController<out Service>>()

  @Test fun run() {
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      private var sample = 0L
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        Thread.sleep(size * 1_000L / 48_000)
        for (i in offset until offset + size) data[i] = (8_000 * sin(2 * PI * 440 * sample++ / 48_000)).toInt().toShort()
        return size
      }
    })
    val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = app.get()
    val lines = LinkedBlockingQueue<String>()
    thread(isDaemon = true) { generateSequence(::readLine).forEach(lines::put); lines.put("quit") }
    println(activity.screen())
    while (true) {
      val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim()
      if (line == null) { pump(0); continue }
      val (command, argument) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
      runCatching {
        when (command) {
          "type" -> argument.split("=", limit = 2).let { activity.type(it[0], it.getOrElse(1) { "" }) }
          "tap" -> activity.tap(argument)
          "allow" -> activity.allow()
          "wait" -> pump(argument.toLong() * 1_000)
          "show" -> {}
          "quit" -> { app.pause().stop().destroy(); pump(500); return }
          else -> println("Commands: type FIELD=TEXT, tap LABEL, allow, wait SECONDS, show, quit")
        }
      }.onFailure { println("! ${it.message}") }
      pump(300)
      println("---\n${activity.screen()}")
    }
  }

  // Runs the main looper in step with real time, and the services that the app starts and stops.
  @Suppress("UNCHECKED_CAST")
  private fun pump(millis: Long) {
    val end = System.currentTimeMillis() + millis
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      val host = shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
      host.nextStartedService?.let { services += Robolectric.buildService(Class.forName(it.component!!.className) as Class<Service>, it).create().startCommand(0, 1) }
      host.nextStoppedService?.let { stopped -> services.filter { it.get().javaClass.name == stopped.component!!.className }.forEach { it.destroy(); services -= it } }
      if (millis > 0) Thread.sleep(50)
    } while (System.currentTimeMillis() < end)
  }
}
