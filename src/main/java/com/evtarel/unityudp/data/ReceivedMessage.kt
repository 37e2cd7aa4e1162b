/*
 * Describes one received UDP message; timestamp defaults to creation time in epoch milliseconds.
 */
package com.evtarel.unityudp.data

data class ReceivedMessage(
    val id: String,
    val data: String,
    val senderIp: String,
    val port: Int,
    val timestamp: Long = System.currentTimeMillis()
)
