/*
 * Describes one UDP payload to send, with its text data, target addresses and broadcast flag.
 */
package com.evtarel.unityudp.data

data class UdpPackageData(
    val id: String = "",
    val name: String = "",
    val data: String = "",
    val ipAddresses: List<String> = listOf("127.0.0.1"),
    val isBroadcast: Boolean = false
) {
    /**
     * Copies with each null argument keeping the existing value, the same as ProjectData.copyWith.
     */
    fun copyWith(
        id: String? = null,
        name: String? = null,
        data: String? = null,
        ipAddresses: List<String>? = null,
        isBroadcast: Boolean? = null
    ) = UdpPackageData(
        id ?: this.id,
        name ?: this.name,
        data ?: this.data,
        ipAddresses ?: this.ipAddresses,
        isBroadcast ?: this.isBroadcast
    )
}
