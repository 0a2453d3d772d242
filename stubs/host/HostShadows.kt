package host

import android.media.AudioRecordingConfiguration
import android.net.Network
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/*
 * Stand-ins for parts of the Android host that Robolectric lacks, named in robolectric.properties.
 */

// The network stack: a request bound to a network opens through the JVM's own stack.
@Implements(Network::class)
class NetworkShadow : ShadowNetwork() {
  @Implementation fun openConnection(url: URL): URLConnection = url.openConnection()
}

// The audio service knows no recording configurations, so a recording's own configuration is unknown.
@Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
class RecordingMonitorShadow {
  @Implementation fun getActiveRecordingConfiguration(): AudioRecordingConfiguration? = null
}
