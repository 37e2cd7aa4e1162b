/*
 * Hosts the app's Compose UI in one activity. It draws edge to edge, applies the app theme, and
 * shows whichever screen the view model's screen state names, so changing that state is how the
 * app moves between screens.
 */
package com.evtarel.unityudp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evtarel.unityudp.ui.HomeScreen
import com.evtarel.unityudp.ui.MainViewModel
import com.evtarel.unityudp.ui.ProjectScreen
import com.evtarel.unityudp.ui.Screen
import com.evtarel.unityudp.ui.theme.UnityUDPTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            UnityUDPTheme {
                // viewModel() returns the same MainViewModel across recompositions and
                // configuration changes, so both screens share its state.
                val viewModel: MainViewModel = viewModel()
                val currentScreen by viewModel.screen.collectAsState()

                when (val screen = currentScreen) {
                    is Screen.Home -> {
                        HomeScreen(viewModel)
                    }
                    is Screen.Project -> {
                        ProjectScreen(screen.projectId, viewModel)
                    }
                }
            }
        }
    }
}
