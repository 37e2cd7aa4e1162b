/*
 * Holds one project's UDP settings: target addresses, broadcast flag, port and its packages.
 */
package com.evtarel.unityudp.data

data class ProjectData(
    val id: String = "",
    val name: String = "",
    val ipAddresses: List<String> = listOf("127.0.0.1"),
    val isBroadcast: Boolean = false,
    val port: Int = 8888,
    val packages: List<UdpPackageData> = emptyList()
) {
    /**
     * Builds a new copy in which each null argument keeps the current value, so no field can be
     * cleared to null this way.
     */
    fun copyWith(
        id: String? = null,
        name: String? = null,
        ipAddresses: List<String>? = null,
        isBroadcast: Boolean? = null,
        port: Int? = null,
        packages: List<UdpPackageData>? = null
    ) = ProjectData(
        id ?: this.id,
        name ?: this.name,
        ipAddresses ?: this.ipAddresses,
        isBroadcast ?: this.isBroadcast,
        port ?: this.port,
        packages ?: this.packages
    )
}
