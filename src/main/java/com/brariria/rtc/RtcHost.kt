package com.brariria.rtc

import com.brariria.link.LinkKind
import com.brariria.link.Path
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Host side of the browser link: accepts guests through the signaling server and
 * runs one WebRTC connection per guest. Every event from the shim is pulled by a
 * single thread, so packet receive order is preserved.
 *
 * The link is a normal [Path] to the caller.
 */
class RtcHost(
    private val base: String,
    private val room: String,
    private val key: ByteArray,
    private val sink: Sink,
    private val ice: List<String> = listOf(STUN),
    private val log: (String, Throwable?) -> Unit = { _, _ -> },
) {
    /** Anything arriving from a WebRTC link. */
    interface Sink {
        fun onPacket(path: Path, packet: ByteArray)
        fun onPathClosed(path: Path)
    }

    /** One WebRTC link. */
    inner class WebPath(val peer: Int) : Path {
        override val kind get() = LinkKind.WEB
        /**
         * After stop nothing is passed to the native layer.
         */
        override fun send(packet: ByteArray) = !stopped && Rtc.send(peer, packet)
        /**
         * Equality is by peer id alone, so any two paths to the same peer compare equal.
         */
        override fun equals(other: Any?) = other is WebPath && other.peer == peer
        override fun hashCode() = peer
        override fun toString() = "Browser $peer"
    }

    @Volatile private var socket: SignalSocket? = null
    @Volatile private var stopped = false
    @Volatile private var started = false
    @Volatile var status: String = "Starting"
        private set
    // Only connections that have opened count.
    val connected get() = peers.values.count { it.open }

    /**
     * Initialises the native WebRTC layer and starts the signaling, event and
     * keepalive threads.
     */
    fun start() {
        if (started) return
        started = true
        Rtc.init()
        Thread(::signalLoop, "tessera-rtc-signal").apply { isDaemon = true }.also(threads::add)
        Thread(::eventLoop, "tessera-rtc-events").apply { isDaemon = true; priority = Thread.MAX_PRIORITY }
            .also(threads::add)
        Thread(::keepAlive, "tessera-rtc-ping").apply { isDaemon = true }.also(threads::add)
        threads.forEach(Thread::start)
    }

    fun stop() {
        if (stopped) return
        stopped = true
        socket?.close()
        threads.forEach(Thread::interrupt)
        // stop() may run on one of these threads; joining itself would just block for the full
        // timeout.
        threads.forEach { if (it != Thread.currentThread()) it.join(1000) }
        // remove() returns null for peers already dropped, so each path is reported closed at most
        // once.
        for (pc in peers.keys.toList()) peers.remove(pc)?.let { Rtc.close(pc); sink.onPathClosed(it.path) }
    }

    // --- Signaling thread ------------------------------------------------

    private fun signalLoop() {
        var backoff = 1000L
        while (!stopped) {
            try {
                val s = SignalSocket.connect(
                    signalUrl(base, room, "host") + "&key=" + key.joinToString("") { "%02x".format(it) }
                )
                socket = s
                val since = System.nanoTime()
                updateStatus()
                try {
                    while (!stopped) onSignal(s.read())
                } finally {
                    // Only a connection that stayed up for a while resets the
                    // reconnect delay.
                    if (System.nanoTime() - since > STEADY_NS) backoff = 1000
                }
            } catch (_: InterruptedException) {
                // Interruption comes from stop(), so the thread ends without reconnecting.
                return
            } catch (e: Exception) {
                if (stopped) return
                log("Browser signalling dropped", e)
            }
            socket?.close(); socket = null
            if (stopped) return
            status = "No internet"
            try {
                Thread.sleep(backoff)
            } catch (_: InterruptedException) {
                return
            }
            // Waits run 1, 2, 4, 8, 16 s, then stay at 30 s.
            backoff = (backoff * 2).coerceAtMost(30_000)
        }
    }

    // Pings the signaling socket every PING_MS while running.
    private fun keepAlive() {
        while (!stopped) {
            try {
                Thread.sleep(PING_MS)
            } catch (_: InterruptedException) {
                return
            }
            // Failures are ignored so this thread keeps pinging.
            runCatching { socket?.ping() }
        }
    }

    // Runs from the event loop at most every SWEEP_NS: drops peers that never
    // opened and answers peers whose gathering is taking too long.
    private var lastSweep = 0L
    private fun sweep() {
        val now = System.nanoTime()
        // The 250 ms poll timeout means a sweep is never delayed much beyond this interval.
        if (now - lastSweep < SWEEP_NS) return
        lastSweep = now
        for ((pc, p) in peers) {
            if (!p.open && now - p.since > CONNECT_TIMEOUT_NS) drop(pc)
            else if (!p.answered && now - p.since > GATHER_TIMEOUT_NS) {
                // Gathering hasn't finished in time; answer with the SDP
                // collected so far.
                Rtc.localDescription(pc)?.let { answer(pc, p, it) }
            }
        }
    }

    // Handles one message from the signaling server.
    private fun onSignal(text: String) {
        // Malformed JSON and non-object messages are ignored.
        val msg = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val type = msg.str("type")
        // A sender that is not 16 lowercase hex digits becomes null, so its offer is ignored and
        // its "gone" matches no peer.
        val from = msg.str("from")?.takeIf { it.matches(GUEST_ID) }
        when (type) {
            // Replace any unopened link from the same guest.
            "offer" -> {
                val sdp = msg.str("sdp") ?: return
                if (from == null || sdp.length > MAX_SDP || !offerAllowed()) return
                for ((pc, p) in peers)
                    // Removing entries while iterating is allowed on a ConcurrentHashMap.
                    if (p.guest == from && !p.open) drop(pc)
                // The cap is checked after stale links are dropped, so a guest that retries is not
                // refused by its own earlier link.
                if (peers.size >= MAX_PEERS) return
                val pc = Rtc.create(ice.joinToString("\n"))
                // A negative id means the native layer couldn't create a connection.
                if (pc < 0) return
                peers[pc] = Peer(from, WebPath(pc), System.nanoTime())
                if (!Rtc.offer(pc, sdp)) drop(pc)
            }
            // A guest left before being answered; drop its links without
            // waiting for the connection timeout.
            "gone" -> peers.entries
                .filter { it.value.guest == from && !it.value.answered }
                .forEach { drop(it.key) }
            else -> Unit
        }
    }

    private var offerTokens = OFFER_BURST.toDouble()
    // Touched only from the signaling thread.
    private var offerTokensAt = System.nanoTime()
    // Token bucket limiting how fast offers may create native peers.
    private fun offerAllowed(): Boolean {
        val now = System.nanoTime()
        // Refills at 2 tokens per second up to 4, so after a burst of four offers the next is
        // allowed after about half a second.
        offerTokens = (offerTokens + (now - offerTokensAt) / 1e9 * OFFERS_PER_SECOND)
            .coerceAtMost(OFFER_BURST.toDouble())
        offerTokensAt = now
        if (offerTokens < 1) return false
        offerTokens -= 1
        return true
    }

    // --- Event thread ----------------------------------------------------

    private fun eventLoop() {
        while (!stopped) {
            sweep()
            val e = try {
                Rtc.poll(250)
            } catch (t: Throwable) {
                log("Browser link failed", t)
                null
            } ?: continue
            // Events shorter than five bytes carry no peer id and are skipped.
            if (e.size < 5) continue
            // Each event is a type byte, a big-endian peer id in bytes 1 to 4, then the payload;
            // bytes 00 00 01 02 give peer 258.
            val pc = ((e[1].toInt() and 0xff) shl 24) or ((e[2].toInt() and 0xff) shl 16) or
                ((e[3].toInt() and 0xff) shl 8) or (e[4].toInt() and 0xff)
            val p = peers[pc] ?: continue
            when (e[0].toInt()) {
                // The SDP is decoded from byte 5 onward as UTF-8.
                Rtc.DESCRIPTION -> answer(pc, p, String(e, 5, e.size - 5))
                Rtc.OPEN -> { p.open = true; updateStatus() }
                // Messages over 1405 bytes are dropped silently. The copy gives the sink its own
                // array, separate from the event buffer.
                Rtc.MESSAGE -> if (e.size - 5 <= 1405) sink.onPacket(p.path, e.copyOfRange(5, e.size))
                Rtc.CLOSED -> drop(pc)
            }
        }
    }

    private fun answer(pc: Int, p: Peer, sdp: String) {
        // The flag keeps each guest to one answer, so a full description arriving after a sweep
        // sent a partial one is ignored.
        if (p.answered) return
        p.answered = true
        val message = buildJsonObject {
            put("to", p.guest)
            put("type", "answer")
            put("sdp", sdp)
        }
        // A failed send is only logged; the peer stays marked answered, so it gets no retry.
        runCatching { socket?.send(message.toString()) }.onFailure { log("Couldn't answer a browser", it) }
    }

    private fun drop(pc: Int) {
        val p = peers.remove(pc) ?: return
        Rtc.close(pc)
        sink.onPathClosed(p.path)
        updateStatus()
    }

    private fun updateStatus() {
        // After stop the last status is kept.
        if (stopped) return
        val n = connected
        status = when {
            n == 1 -> "1 browser"
            n > 1 -> "$n browsers"
            socket == null -> "No internet"
            else -> "Waiting for browsers"
        }
    }

    private class Peer(val guest: String, val path: Path, val since: Long) {
        @Volatile var open = false
        @Volatile var answered = false
    }

    private val peers = ConcurrentHashMap<Int, Peer>()
    private val threads = ArrayList<Thread>()
    // Null when the key is missing, not a primitive, or not a JSON string.
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    companion object {
        const val STUN = "stun:stun.cloudflare.com:3478"

        /**
         * The signaling room: the first 16 bytes of a SHA-256 digest over a
         * label, the set identity and the host key, in hex.
         */
        fun room(setId: ByteArray, hostKey: ByteArray): String {
            val d = MessageDigest.getInstance("SHA-256")
            d.update(LABEL); d.update(setId); d.update(hostKey)
            // Sixteen bytes give a 32-character room name.
            return d.digest().copyOf(16).joinToString("") { "%02x".format(it) }
        }

        fun signalUrl(base: String, room: String, role: String): String {
            // "http" becomes "ws" and "https" becomes "wss"; trailing slashes are removed first.
            val ws = base.trimEnd('/').replaceFirst(Regex("^http"), "ws")
            return "$ws/api/signal/$room?role=$role"
        }

        private val LABEL = "tessera signal".toByteArray()
        private val GUEST_ID = Regex("^[0-9a-f]{16}$")
        private const val MAX_PEERS = 16
        private const val MAX_SDP = 16 * 1024
        private const val PING_MS = 20_000L
        private const val CONNECT_TIMEOUT_NS = 30_000_000_000L
        private const val GATHER_TIMEOUT_NS = 3_000_000_000L
        private const val SWEEP_NS = 250_000_000L
        private const val STEADY_NS = 10_000_000_000L
        private const val OFFERS_PER_SECOND = 2
        private const val OFFER_BURST = 4
    }
}
