package com.evtarel.unityudp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evtarel.unityudp.data.UdpPackageData

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectScreen(projectId: String, viewModel: MainViewModel) {
    val projects by viewModel.projects.collectAsState()
    val project = projects.find { it.id == projectId }
    val isSending by viewModel.isSending.collectAsState()
    val lastSentPackageId by viewModel.lastSentPackageId.collectAsState()
    val sendResult by viewModel.sendResult.collectAsState()
    val isListening by viewModel.isListening.collectAsState()
    val listenError by viewModel.listenError.collectAsState()
    val receivedMessages by viewModel.receivedMessages.collectAsState()
    // The package in the dialog: UdpPackageData() for a new one, whose empty id is set on Save.
    var editing by remember { mutableStateOf<UdpPackageData?>(null) }

    BackHandler { viewModel.navigateHome() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(project?.name ?: "") },
                navigationIcon = { TextButton(onClick = { viewModel.navigateHome() }) { Text("Back") } }
            )
        }
    ) { padding ->
        // A deleted project leaves only the top bar.
        if (project == null) return@Scaffold
        LazyColumn(contentPadding = padding) {
            item {
                Column(Modifier.padding(16.dp)) {
                    Text("Port ${project.port}")
                    Text(targets(project.ipAddresses, project.isBroadcast, ""))
                    Row {
                        Button(onClick = { editing = UdpPackageData() }) { Text("Add package") }
                        TextButton(onClick = {
                            if (isListening) viewModel.stopListening() else viewModel.startListening(project.port)
                        }) { Text(if (isListening) "Stop" else "Listen") }
                    }
                }
                sendResult?.let {
                    Banner(
                        it.message,
                        when {
                            it.isPartial -> Color(0xFFB45309)
                            it.isSuccess -> Color(0xFF2E7D32)
                            else -> Color(0xFFB00020)
                        }
                    ) { viewModel.clearSendResult() }
                }
                listenError?.let { Banner(it, Color(0xFFB00020)) { viewModel.clearListenError() } }
            }
            items(project.packages) { pkg ->
                Card(
                    Modifier.fillMaxWidth().padding(8.dp),
                    colors = if (pkg.id == lastSentPackageId) {
                        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                    } else {
                        CardDefaults.cardColors()
                    }
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text(pkg.name, style = MaterialTheme.typography.titleMedium)
                        Text(pkg.data)
                        Text(targets(pkg.ipAddresses, pkg.isBroadcast, "Project addresses"))
                        Row {
                            TextButton(onClick = { viewModel.sendPackage(project, pkg) }, enabled = !isSending) {
                                Text("Send")
                            }
                            TextButton(onClick = { editing = pkg }) { Text("Edit") }
                            TextButton(onClick = { viewModel.copyPackage(project.id, pkg) }) { Text("Copy") }
                            TextButton(onClick = { viewModel.deletePackage(project.id, pkg.id) }) { Text("Delete") }
                        }
                    }
                }
            }
            item {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Received messages", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = { viewModel.clearReceivedMessages() }) { Text("Clear") }
                }
            }
            // Not keyed by id: two datagrams from one sender in one millisecond share it.
            items(receivedMessages) { message ->
                Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                    Text(message.data)
                    Text("from ${message.senderIp}:${message.port}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    editing?.let { pkg ->
        var name by remember { mutableStateOf(pkg.name) }
        var data by remember { mutableStateOf(pkg.data) }
        var ips by remember { mutableStateOf(pkg.ipAddresses.joinToString(", ")) }
        var broadcast by remember { mutableStateOf(pkg.isBroadcast) }
        EditDialog(
            title = if (pkg.id.isEmpty()) "New package" else "Edit package",
            canSave = name.isNotBlank(),
            onSave = {
                val saved = pkg.copyWith(name = name, data = data, ipAddresses = parseIps(ips), isBroadcast = broadcast)
                if (pkg.id.isEmpty()) {
                    viewModel.addPackage(projectId, saved.copyWith(id = System.currentTimeMillis().toString()))
                } else {
                    viewModel.updatePackage(projectId, saved)
                }
                editing = null
            },
            onDismiss = { editing = null }
        ) {
            Field("Name", name) { name = it }
            Field("Data", data) { data = it }
            Field("IP addresses", ips) { ips = it }
            BroadcastCheckbox(broadcast) { broadcast = it }
        }
    }
}

/** A message in white on [color], with a "Dismiss" button. */
@Composable
private fun Banner(message: String, color: Color, onDismiss: () -> Unit) {
    Surface(Modifier.fillMaxWidth().padding(8.dp), color = color, contentColor = Color.White) {
        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text("Dismiss", color = Color.White) }
        }
    }
}
