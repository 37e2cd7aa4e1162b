package com.evtarel.unityudp

import com.evtarel.unityudp.data.ProjectData
import com.evtarel.unityudp.data.UdpPackageData
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectScreenTest : AppTest() {
    private fun open(project: ProjectData) {
        save(project)
        launch()
        click(project.name)
    }

    private fun send(socket: DatagramSocket, text: String, port: Int) =
        socket.send(DatagramPacket(text.toByteArray(), text.length, InetAddress.getLoopbackAddress(), port))

    private fun DatagramSocket.read() =
        DatagramPacket(ByteArray(100), 100).also { soTimeout = 5000; receive(it) }.let { String(it.data, 0, it.length) }

    @Test
    fun packagesAreAddedEditedCopiedDeletedAndKept() {
        open(ProjectData(id = "p", name = "Rig"))
        click("Add package")
        assertFalse(enabled("Save"))
        type("Name", "Jump")
        type("Data", "go")
        type("IP addresses", "")
        click("Save")
        assertTrue(shows("Project addresses"))

        click("Edit")
        type("Name", "Hop")
        click("Save")
        click("Copy")
        assertTrue(shows("Hop (Copy)"))
        val packages = viewModel.getProject("p")!!.packages
        assertEquals(listOf("Hop", "Hop (Copy)"), packages.map { it.name })
        assertNotEquals(packages[0].id, packages[1].id)

        click("Delete", 1)
        assertFalse(shows("Hop (Copy)"))
        launch()
        click("Rig")
        assertEquals(listOf("Hop"), viewModel.getProject("p")!!.packages.map { it.name })
        assertTrue(shows("go"))
    }

    @Test
    fun sendDeliversThePackageAndReportsIt() {
        DatagramSocket().use { socket ->
            open(ProjectData(id = "p", name = "Rig", port = socket.localPort,
                packages = listOf(UdpPackageData("k", "Jump", "go"))))
            click("Send")
            assertEquals("go", socket.read())
            waitFor { viewModel.lastSentPackageId.value == "k" }
            waitFor { shows("\"Jump\" sent successfully!") }
            assertNull(viewModel.lastSentPackageId.value)
            click("Dismiss")
            assertFalse(shows("\"Jump\" sent successfully!"))
        }
    }

    @Test
    fun sendResultsForAddressesBroadcastAndFailures() {
        // An address with a port: the resolver refuses it, with no lookup and no traffic.
        val refused = "127.0.0.1:9000"
        DatagramSocket().use { socket ->
            open(ProjectData(id = "p", name = "Rig", port = socket.localPort, packages = listOf(
                UdpPackageData("1", "Own", "own", emptyList()),
                UdpPackageData("2", "Two", "two", listOf("127.0.0.1", "127.0.0.2")),
                UdpPackageData("3", "Cast", "cast", isBroadcast = true),
                UdpPackageData("4", "Half", "half", listOf("127.0.0.1", refused)),
                UdpPackageData("5", "None", "none", listOf(refused))
            )))
            fun send(nth: Int, message: String) {
                click("Send", nth)
                waitFor { shows(message) }
            }
            send(0, "\"Own\" sent successfully!")
            assertEquals("own", socket.read())
            send(1, "\"Two\" sent to 2 addresses!")
            assertEquals("two", socket.read())
            assertEquals("two", socket.read())
            send(2, "\"Cast\" broadcast successfully!")
            assertEquals("cast", socket.read())
            send(3, "\"Half\" sent to 1 of 2 addresses")
            assertEquals("half", socket.read())
            send(4, "Failed to send \"None\"")
        }
    }

    @Test
    fun listenShowsDatagramsStopsAndClears() {
        val port = DatagramSocket().use { it.localPort }
        open(ProjectData(id = "p", name = "Rig", port = port))
        click("Listen")
        DatagramSocket().use { sender ->
            // The listener binds on its own thread: send until it answers.
            waitFor { send(sender, "ping", port); viewModel.receivedMessages.value.isNotEmpty() }
            Thread.sleep(100)
            idle()
            click("Clear")
            assertFalse(shows("ping"))
            send(sender, "one", port)
            send(sender, "two", port)
            waitFor { shows("one") && shows("two") }
            assertTrue(texts().indexOf("two") < texts().indexOf("one"))
            assertTrue(shows("from 127.0.0.1:${sender.localPort}"))
        }
        click("Stop")
        assertTrue(shows("Listen"))
        assertNull(viewModel.listenError.value)
        DatagramSocket(port).use {
            click("Listen")
            waitFor { !viewModel.isListening.value && shows("Listen") }
        }
    }
}
