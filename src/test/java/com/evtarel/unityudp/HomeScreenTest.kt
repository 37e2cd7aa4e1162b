package com.evtarel.unityudp

import com.evtarel.unityudp.data.ProjectData
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeScreenTest : AppTest() {
    @Test
    fun startListsSavedProjects() {
        save(ProjectData(id = "1", name = "Rig", ipAddresses = listOf("127.0.0.1", "127.0.0.2")))
        launch()
        assertTrue(shows("UnityUDP"))
        assertTrue(shows("Rig"))
        assertTrue(shows("Port 8888"))
        assertTrue(shows("127.0.0.1, 127.0.0.2"))
        assertFalse(shows("No projects yet"))
    }

    @Test
    fun projectsAreCreatedEditedDeletedAndKept() {
        launch()
        assertTrue(shows("No projects yet"))
        click("Add project")
        assertFalse(enabled("Save"))
        type("Name", "Rig")
        type("Port", "x")
        assertFalse(enabled("Save"))
        type("Port", "9000")
        click("Save")
        assertTrue(shows("Rig"))
        assertTrue(shows("Port 9000"))
        assertTrue(shows("127.0.0.1"))

        launch()
        click("Edit")
        type("Name", "Stage")
        click("Broadcast")
        click("Save")
        assertTrue(shows("Stage"))
        assertTrue(shows("Broadcast"))
        assertFalse(shows("Rig"))

        click("Delete")
        assertTrue(shows("No projects yet"))
        launch()
        assertTrue(shows("No projects yet"))
    }

    @Test
    fun projectOpensSurvivesRotationAndGoesBack() {
        save(ProjectData(id = "1", name = "Rig"))
        launch()
        click("Rig")
        assertFalse(shows("UnityUDP"))
        controller.recreate()
        idle()
        assertTrue(shows("Rig"))
        click("Back")
        assertTrue(shows("UnityUDP"))

        click("Rig")
        controller.get().onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(shows("UnityUDP"))
    }
}
