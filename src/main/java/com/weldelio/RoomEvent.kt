/*
 * Sealed set of room events, so a when over RoomEvent needs no else branch; each case compares by
 * value.
 */
package com.weldelio

sealed interface RoomEvent {
    data class ConnectionStateChanged(val state: String) : RoomEvent
    data class ParticipantConnected(val identity: String) : RoomEvent
    data class ParticipantDisconnected(val identity: String) : RoomEvent
    data class ParticipantMuted(val identity: String, val muted: Boolean) : RoomEvent
    data class QualityChanged(val bitrate: Int) : RoomEvent
    data class Error(val message: String) : RoomEvent
}
