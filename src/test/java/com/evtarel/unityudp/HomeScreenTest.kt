package com.evtarel.unityudp

import org.robolectric.RuntimeEnvironment
import com.evtarel.unityudp.data.ProjectData
import com.evtarel.unityudp.data.StorageService
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeScreenTest : AppTest() {
    @Test
    fun startListsSavedProjects() {
        StorageService(RuntimeEnvironment.getApplication())
            .saveProjects(listOf(ProjectData(id = "1", name = "Rig", ipAddresses = listOf("10.0.0.2", "10.0.0.3"))))
        launch()
        assertTrue(shows("UnityUDP"))
        assertTrue(shows("Rig"))
        assertTrue(shows("Port 8888"))
        assertTrue(shows("10.0.0.2, 10.0.0.3"))
        assertFalse(shows("No projects yet"))
    }
}
