/*
 * Wraps a java.net.http WebSocket so callers can block on whole text messages. Listener callbacks
 * join fragments into one string and queue it. Close and error queue an IOException instead. read
 * takes from that queue, and connect must set ws before send, ping or close are used.
 */
package com.brariria.rtc

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue

/** The signalling WebSocket: whole text messages in, text out. */
class SignalSocket private constructor() : WebSocket.Listener {
    // Whole messages, or the IOException that ended the socket.
    private val inbox = LinkedBlockingQueue<Any>()
    /**
     * Holds the fragments of the current message until a frame marked last arrives.
     */
    private val part = StringBuilder()
    private lateinit var ws: WebSocket

    override fun onText(w: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        part.append(data)
        if (last) {
            inbox.put(part.toString())
            part.setLength(0)
        }
        // Asks for the next frame; without this the socket delivers nothing further.
        w.request(1)
        return null
    }

    override fun onClose(w: WebSocket, code: Int, reason: String): CompletionStage<*>? {
        inbox.put(IOException("Signalling closed: $code $reason"))
        return null
    }

    override fun onError(w: WebSocket, error: Throwable) = inbox.put(IOException(error))

    /** The next text message; throws once the socket is closed or failed. */
    fun read(): String {
        val m = inbox.take()
        if (m is IOException) {
            // Puts the exception back so every later read throws as well.
            inbox.put(m)
            throw m
        }
        return m as String
    }

    fun send(text: String) {
        ws.sendText(text, true).join()
    }

    fun ping() {
        ws.sendPing(ByteBuffer.allocate(0)).join()
    }

    fun close() {
        ws.abort()
        // Queues an exception so a read that is blocked wakes up and throws.
        inbox.put(IOException("Signalling closed"))
    }

    companion object {
        fun connect(url: String) = SignalSocket().also {
            it.ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI(url), it).join()
        }
    }
}
