/*
 * Reaches an HTTPS server origin over the device's active network. join posts an access code, room
 * and identity to /api/join and returns the token. diagnose reports device, network and proxy
 * state, then times a /healthz probe through default routing and one bound to the current network.
 * Both check the URL with origin and perform each exchange through request, which caps the
 * response size and throws unless the status is 200.
 */
package com.weldelio.sample

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

class StagingConnection(context: Context) {
  private val connectivity = context.getSystemService(ConnectivityManager::class.java)

  private fun origin(value: String): URI {
    val uri = URI(value.trim().trimEnd('/'))
    require(
      uri.scheme == "https" &&
        uri.host != null &&
        uri.userInfo == null &&
        uri.query == null &&
        uri.fragment == null &&
        (uri.path == null || uri.path.isEmpty()),
    ) { "Use an HTTPS server origin" }
    return uri
  }

  private fun networkName(network: Network?): String {
    // A null network or missing capabilities both yield "no active network".
    val capabilities = network?.let { connectivity.getNetworkCapabilities(it) } ?: return "no active network"
    // Every matching transport is listed, e.g. Wi-Fi with a VPN gives "Wi-Fi + VPN"; no match
    // gives "default network".
    return listOf(
      NetworkCapabilities.TRANSPORT_WIFI to "Wi-Fi",
      NetworkCapabilities.TRANSPORT_CELLULAR to "mobile data",
      NetworkCapabilities.TRANSPORT_VPN to "VPN",
      NetworkCapabilities.TRANSPORT_ETHERNET to "Ethernet",
    ).filter { (transport) -> capabilities.hasTransport(transport) }.joinToString(" + ") { it.second }
      .ifEmpty { "default network" }
  }

  private fun request(
    base: URI,
    path: String,
    network: Network?,
    body: ByteArray? = null,
    timeout: Int = 10_000,
  ): String {
    // A non-null Network opens the socket bound to that network; null uses system default routing.
    val connection = (base.resolve(path).toURL().let { url ->
      network?.openConnection(url) ?: url.openConnection()
    }) as HttpURLConnection
    try {
      // Redirects are not followed, so a 3xx response fails the status check below.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = timeout
      connection.readTimeout = timeout
      connection.setRequestProperty("Connection", "close")
      if (body != null) {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setFixedLengthStreamingMode(body.size)
        connection.outputStream.use { it.write(body) }
      }
      val status = connection.responseCode
      // Non-2xx responses read errorStream, so the server's error body becomes the exception
      // message.
      val input = if (status in 200..299) connection.inputStream else connection.errorStream
      val response = input?.use { stream ->
        // One byte past the 8192-byte limit to detect oversized responses.
        val buffer = ByteArray(8193)
        var length = 0
        // Short reads keep looping until end of stream or until all 8193 bytes are filled.
        while (length < buffer.size) {
          val read = stream.read(buffer, length, buffer.size - length)
          if (read < 0) break
          length += read
        }
        // Filling all 8193 bytes means the body exceeded 8192 and is rejected.
        require(length <= 8192) { "Invalid server response" }
        String(buffer, 0, length, Charsets.UTF_8)
      } ?: "HTTP $status"
      // Only exactly 200 is accepted; a 201 or 204 also throws IllegalStateException with the
      // body.
      check(status == 200) { response.trim() }
      return response
    } finally {
      // Runs on success and on every failure above.
      connection.disconnect()
    }
  }

  fun join(url: String, code: String, room: String, identity: String): String {
    val base = origin(url)
    require(code.isNotEmpty()) { "Enter the private staging access code" }
    val network = connectivity.activeNetwork ?: error("No active internet connection")
    val body = JSONObject()
      .put("accessCode", code)
      .put("room", room)
      .put("identity", identity)
      .toString()
      .toByteArray(Charsets.UTF_8)
    // Only IOExceptions are wrapped with the network name; a non-200 IllegalStateException passes
    // through unchanged.
    val response = try {
      request(base, "/api/join", network, body)
    } catch (error: IOException) {
      throw IOException(
        "Join request failed on ${networkName(network)}: ${error.message}. Tap Check connection for a report.",
        error,
      )
    }
    // Throws JSONException if the body is not JSON or lacks "token".
    return JSONObject(response).getString("token")
  }

  fun diagnose(url: String): String {
    val base = origin(url)
    val current = connectivity.activeNetwork
    val capabilities = current?.let { connectivity.getNetworkCapabilities(it) }
    val proxy = current?.let { connectivity.getLinkProperties(it)?.httpProxy }
    val lines = mutableListOf(
      "Owned RTC ${BuildConfig.VERSION_NAME} connection check",
      "Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
      "Server: ${base.host}:${base.port.takeIf { it >= 0 } ?: 443}",
      "Network: ${networkName(current)}",
      "Internet validated: ${capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true}",
      "Configured proxy: ${proxy != null}",
    )
    // Without an active network the report ends before any probe.
    if (current == null) return lines.joinToString("\n")
    // Probing with null and with the bound network shows whether results differ between default
    // routing and the current network.
    listOf("System default HTTPS" to null, "Current-network HTTPS" to current).forEach { (label, network) ->
      val started = SystemClock.elapsedRealtime()
      val result = try {
        val response = request(base, "/healthz", network, timeout = 5_000)
        check(JSONObject(response).optString("status") == "ok") { "Unexpected health response" }
        "OK"
      } catch (error: Exception) {
        // Lists the exception and up to three causes, each as class name and message.
        generateSequence<Throwable>(error) { it.cause }.take(4).joinToString("; caused by ") {
          "${it.javaClass.simpleName}: ${it.message}"
        }
      }
      val elapsed = SystemClock.elapsedRealtime() - started
      lines += "$label: $result ($elapsed ms)"
    }
    // Compares the network captured before the probes with the one active now.
    if (current != connectivity.activeNetwork) {
      lines += "Network changed during check; repeat on the network you want to test."
    }
    return lines.joinToString("\n")
  }
}
