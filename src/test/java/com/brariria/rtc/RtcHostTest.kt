/*
 * Starts a fresh signal process for each test on a free port, then starts one host against it. The
 * sink records each packet as a line holding path, kind, text, connected count and status, and
 * sends the packet back. It also collects closed paths. until polls a condition for at most 15 s,
 * and end stops the host and destroys every spawned process.
 */
package com.brariria.rtc

import com.brariria.link.Path
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

// Runs RtcHost with the real shim against the signalling and guest stand-ins built in target/.
class RtcHostTest {
    /**
     * Binds port 0 to get a free port from the OS, then releases it so the signal process can bind
     * it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val base = "http://127.0.0.1:$port/"
    private val room = RtcHost.room(byteArrayOf(1), byteArrayOf(2))
    private val packets = CopyOnWriteArrayList<String>()
    private val closed = CopyOnWriteArrayList<Path>()
    private val processes = ArrayList<Process>()
    private val host: RtcHost = RtcHost(base, room, byteArrayOf(2), object : RtcHost.Sink {
        override fun onPacket(path: Path, packet: ByteArray) {
            // Reads host state while the packet is handled, so each line shows the state at
            // arrival.
            packets += "$path ${path.kind} ${String(packet)} ${host.connected} ${host.status}"
            path.send(packet)
        }

        override fun onPathClosed(path: Path) {
            closed += path
        }
    }, emptyList())

    private fun run(vararg command: String) =
        ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.INHERIT).start().also(processes::add)

    private fun signal() = run("target/signal", "-addr", "127.0.0.1:$port")

    private fun guest(send: String, expect: Int) =
        run("target/guest", "-url", RtcHost.signalUrl(base, room, "guest"), "-send", send, "-expect", "$expect")

    private fun until(done: () -> Boolean) {
        val end = System.nanoTime() + 15_000_000_000L
        // check throws once 15 s have passed; each poll sleeps 50 ms.
        while (!done()) check(System.nanoTime() < end).also { Thread.sleep(50) }
    }

    @BeforeEach
    fun start() {
        signal()
        assertEquals("Starting", host.status)
        host.start()
        until { host.status == "Waiting for browsers" }
    }

    @AfterEach
    fun end() {
        host.stop()
        processes.forEach(Process::destroy)
    }

    @Test
    fun roomAndSignalUrl() {
        // Pins the room id expected from set id 1 and key 2.
        assertEquals("8dfada393e643208b52ca2fe2b3bdabb", room)
        // http maps to ws and https to wss, with or without a trailing slash.
        assertEquals("ws://h:1/api/signal/r?role=host", RtcHost.signalUrl("http://h:1/", "r", "host"))
        assertEquals("wss://h/api/signal/r?role=guest", RtcHost.signalUrl("https://h", "r", "guest"))
    }

    @Test
    fun acceptsReceivesSendsAndCloses() {
        val guest = guest("a,${"x".repeat(1406)},b", 2)
        // The guest prints only the echoes of a and b, so the long middle packet must never reach
        // the sink.
        assertEquals(listOf("a", "b"), guest.inputStream.bufferedReader().readLines())
        until { host.status == "Waiting for browsers" }
        // Gives onPathClosed time to land before closed is read.
        Thread.sleep(300)
        val path = closed.single()
        assertEquals(listOf("$path WEB a 1 1 browser", "$path WEB b 1 1 browser"), packets)
    }

    @Test
    fun offerRules() {
        val guest = SignalSocket.connect(RtcHost.signalUrl(base, room, "guest"))
        val badOffer = """{"type":"offer","sdp":"x"}"""
        repeat(6) { guest.send(badOffer) }
        Thread.sleep(1600)
        // Six quick bad offers are expected to yield only four closed paths.
        assertEquals(4, closed.size)
        guest.send("""{"type":"offer","sdp":"${"x".repeat(16 * 1024 + 1)}"}""")
        guest.send("not json")
        guest.send(badOffer)
        // The oversized and non-JSON offers must add no path; only the last bad offer adds the
        // fifth.
        until { closed.size >= 5 }
        Thread.sleep(300)
        assertEquals(5, closed.size)
        guest.close()
    }

    @Test
    fun reconnects() {
        // processes[0] is the signal process that start launched.
        processes[0].destroy()
        until { host.status == "No internet" }
        signal()
        until { host.status == "Waiting for browsers" }
    }

    @Test
    fun stopClosesEveryPath() {
        guest("a", 2)
        until { packets.size == 1 }
        host.stop()
        // After stop, the one path that was opened is closed and refuses to send.
        assertFalse(closed.single().send(byteArrayOf(1)))
    }
}
