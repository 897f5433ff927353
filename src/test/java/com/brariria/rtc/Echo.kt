package com.brariria.rtc

import com.brariria.link.Path
import kotlin.system.exitProcess

// The library's example: hosts a room and sends every packet back to the browser it came from.
fun main(args: Array<String>) {
    // A missing argument or bad hex prints the usage and exits with code 2.
    val (base, setId, key) = try {
        Triple(args[0], args[1].hexToByteArray(), args[2].hexToByteArray())
    } catch (_: Exception) {
        System.err.println("usage: Echo BASE_URL SET_ID_HEX HOST_KEY_HEX [ICE_SERVER_URL...]")
        exitProcess(2)
    }
    val room = RtcHost.room(setId, key)
    println("Room $room")
    // Declared before the sink so that show() can read its status.
    lateinit var host: RtcHost
    var shown = ""
    // Prints the status when it has changed; also called from the sink, so that short-lived states show.
    fun show() {
        if (host.status != shown) println(host.status.also { shown = it })
    }
    val sink = object : RtcHost.Sink {
        override fun onPacket(path: Path, packet: ByteArray) {
            show()
            println("$path: ${String(packet)}")
            path.send(packet)
        }

        override fun onPathClosed(path: Path) = println("$path closed")
    }
    host = RtcHost(base, room, key, sink, args.drop(3)) { m, e -> System.err.println("$m: $e") }
    // Stops the host when the JVM exits, such as on Ctrl-C.
    Runtime.getRuntime().addShutdownHook(Thread(host::stop))
    host.start()
    while (true) {
        show()
        Thread.sleep(100)
    }
}
