package com.evtarel.unityudp.data

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class UdpService {

    private var listenerSocket: DatagramSocket? = null

    @Volatile
    private var listening = false

    /**
     * Send a text payload to a specific IP address on the given port.
     */
    suspend fun sendPackage(data: String, ipAddress: String, port: Int): Boolean =
        withContext(Dispatchers.IO) {
            try {
                DatagramSocket().use { socket ->
                    val buffer = data.toByteArray(Charsets.UTF_8)
                    val address = InetAddress.getByName(ipAddress)
                    val packet = DatagramPacket(buffer, buffer.size, address, port)
                    socket.send(packet)
                }
                true
            } catch (_: Exception) {
                false
            }
        }

    /**
     * Broadcast a text payload on the local network. The system property unityudp.broadcastAddress
     * replaces 255.255.255.255 (the tests point it at this machine's loopback broadcast).
     */
    suspend fun sendBroadcast(data: String, port: Int): Boolean =
        withContext(Dispatchers.IO) {
            try {
                DatagramSocket().use { socket ->
                    socket.broadcast = true
                    val buffer = data.toByteArray(Charsets.UTF_8)
                    val address = InetAddress.getByName(System.getProperty("unityudp.broadcastAddress", "255.255.255.255"))
                    val packet = DatagramPacket(buffer, buffer.size, address, port)
                    socket.send(packet)
                }
                true
            } catch (_: Exception) {
                false
            }
        }

    /**
     * Send to one or multiple addresses. Returns a map of ip -> success.
     */
    suspend fun sendAdvanced(
        data: String,
        port: Int,
        isBroadcast: Boolean,
        ipAddresses: List<String>
    ): Map<String, Boolean> = withContext(Dispatchers.IO) {
        if (isBroadcast) {
            mapOf("broadcast" to sendBroadcast(data, port))
        } else if (ipAddresses.isNotEmpty()) {
            // Sends run one after another. A duplicate address is sent twice but keeps one map
            // entry.
            ipAddresses.associateWith { ip -> sendPackage(data, ip, port) }
        } else {
            // With no addresses, the payload goes to loopback.
            mapOf("127.0.0.1" to sendPackage(data, "127.0.0.1", port))
        }
    }

    /**
     * Start listening for incoming UDP packets on the given port.
     * Calls [onReceive] with (message, senderIp, senderPort) for every packet.
     * Runs until [stopListening] is called.
     */
    suspend fun startListening(
        port: Int,
        onReceive: (message: String, senderIp: String, senderPort: Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        // Releases any earlier listener socket before binding, so a repeat call replaces it rather
        // than leaving two sockets open.
        stopListening()
        try {
            val socket = DatagramSocket(port)
            socket.soTimeout = 0 // block indefinitely
            listenerSocket = socket
            listening = true
            // A stop that came while the socket was being bound has cancelled this call: release it.
            if (!isActive) stopListening()

            // 65535 covers any UDP datagram. The buffer is reused, so each message is decoded into
            // a new String before the next receive.
            val buffer = ByteArray(65535)
            while (listening) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    val msg = String(packet.data, 0, packet.length, Charsets.UTF_8)
                    onReceive(msg, packet.address.hostAddress ?: "unknown", packet.port)
                } catch (e: Exception) {
                    // Errors while still listening are dropped and the loop keeps receiving.
                    if (!listening) break // socket was closed intentionally
                }
            }
        } finally {
            // Also reached when binding fails, so isListening reports false.
            listening = false
        }
    }

    fun stopListening() {
        // The flag must be cleared before closing, so the exception from the blocked receive is
        // read as a stop, not an error.
        listening = false
        listenerSocket?.close()
        listenerSocket = null
    }

    fun isListening() = listening
}
