package com.brariria.rtc

import kotlin.jvm.JvmStatic

// Native peer-connection bridge. One global manager; peers are referred to by
// opaque integer ids, and events are retrieved through poll.
object Rtc {
    /**
     * Runs on first access to Rtc, so the library is loaded before any external call; if loading
     * fails, that first access throws UnsatisfiedLinkError.
     */
    init { System.loadLibrary("tessera-rtc") }
    @JvmStatic external fun init()
    /** Create a peer and return its id. */
    @JvmStatic external fun create(ice: String): Int
    /** Hand the remote SDP to the given peer. */
    @JvmStatic external fun offer(peer: Int, sdp: String): Boolean
    /** The peer's local SDP, or null if none is available. */
    @JvmStatic external fun localDescription(peer: Int): String?
    /** Send a binary frame to the given peer. */
    @JvmStatic external fun send(peer: Int, data: ByteArray): Boolean
    @JvmStatic external fun close(peer: Int)
    /** Wait up to timeoutMs for one event; null if none arrived. */
    @JvmStatic external fun poll(timeoutMs: Int): ByteArray?

    // Event types
    const val DESCRIPTION = 1
    const val OPEN = 2
    const val MESSAGE = 3
    const val CLOSED = 4
}
