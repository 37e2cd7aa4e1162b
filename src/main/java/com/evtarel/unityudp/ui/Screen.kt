/*
 * Navigation target: either the home screen or one project, chosen by its id.
 */
package com.evtarel.unityudp.ui

sealed class Screen {
    data object Home : Screen()
    data class Project(val projectId: String) : Screen()
}
