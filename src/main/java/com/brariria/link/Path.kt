package com.brariria.link

/** A link to one peer, whatever carries it. */
interface Path {
    val kind: LinkKind
    /**
     * Returns false when the packet could not be sent, as after the host stopped.
     */
    fun send(packet: ByteArray): Boolean
}
