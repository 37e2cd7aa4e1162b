/*
 * Holds the UI state as StateFlows: the stored project list, the current screen, the status and
 * result of a send, and the listener status with the messages it has received. Every project or
 * package edit builds a new list, sets it on _projects and then writes the whole list back through
 * saveProjects. Package edits look up their project first and then go through updateProject. Sends
 * and the listener run in viewModelScope coroutines that call UdpService, and listenJob links
 * stopListening to the running listener. Projects load once, at construction.
 */
package com.evtarel.unityudp.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evtarel.unityudp.data.ProjectData
import com.evtarel.unityudp.data.ReceivedMessage
import com.evtarel.unityudp.data.StorageService
import com.evtarel.unityudp.data.UdpPackageData
import com.evtarel.unityudp.data.UdpService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val storageService = StorageService(application)
    private val udpService = UdpService()

    // Projects state
    private val _projects = MutableStateFlow<List<ProjectData>>(emptyList())
    val projects: StateFlow<List<ProjectData>> = _projects.asStateFlow()

    // Navigation state
    private val _screen = MutableStateFlow<Screen>(Screen.Home)
    val screen: StateFlow<Screen> = _screen.asStateFlow()

    // Sending state
    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    private val _lastSentPackageId = MutableStateFlow<String?>(null)
    val lastSentPackageId: StateFlow<String?> = _lastSentPackageId.asStateFlow()

    private val _sendResult = MutableStateFlow<SendResult?>(null)
    val sendResult: StateFlow<SendResult?> = _sendResult.asStateFlow()

    // Listening state
    private val _isListening = MutableStateFlow(false)
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

    private val _listenError = MutableStateFlow<String?>(null)
    val listenError: StateFlow<String?> = _listenError.asStateFlow()

    private val _receivedMessages = MutableStateFlow<List<ReceivedMessage>>(emptyList())
    val receivedMessages: StateFlow<List<ReceivedMessage>> = _receivedMessages.asStateFlow()

    /**
     * The coroutine started by startListening, or null when none has been started or after
     * stopListening has cleared it.
     */
    private var listenJob: Job? = null

    init {
        // Runs during construction, so projects already holds the stored list before any collector
        // subscribes.
        loadProjects()
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope coroutines are cancelled when the ViewModel is cleared, and this call
        // also tells the service itself to stop listening.
        udpService.stopListening()
    }

    // ===== Storage =====

    private fun loadProjects() {
        _projects.value = storageService.loadProjects()
    }

    private fun saveProjects() {
        // Persists whatever list is current, so every caller must set _projects before calling
        // this.
        storageService.saveProjects(_projects.value)
    }

    // ===== Navigation =====

    fun navigateToProject(projectId: String) {
        _screen.value = Screen.Project(projectId)
    }

    fun navigateHome() {
        _screen.value = Screen.Home
    }

    // ===== Project Operations =====

    fun getProject(projectId: String): ProjectData? {
        // Returns the first project with a matching id, or null if none matches.
        return _projects.value.find { it.id == projectId }
    }

    fun addProject(project: ProjectData) {
        // A new list is assigned instead of mutating the old one, so the StateFlow sees a changed
        // value and emits it; duplicate ids are not checked.
        _projects.value = _projects.value + project
        saveProjects()
    }

    fun updateProject(project: ProjectData) {
        // Every entry with a matching id is replaced; if nothing matches, the list is unchanged
        // but is still saved.
        _projects.value = _projects.value.map {
            if (it.id == project.id) project else it
        }
        saveProjects()
    }

    fun deleteProject(projectId: String) {
        _projects.value = _projects.value.filter { it.id != projectId }
        saveProjects()
    }

    // ===== Package Operations =====

    fun addPackage(projectId: String, pkg: UdpPackageData) {
        // An unknown projectId makes this a silent no-op, and nothing is saved.
        val project = getProject(projectId) ?: return
        updateProject(project.copyWith(packages = project.packages + pkg))
    }

    fun updatePackage(projectId: String, pkg: UdpPackageData) {
        val project = getProject(projectId) ?: return
        val updatedPackages = project.packages.map {
            if (it.id == pkg.id) pkg else it
        }
        updateProject(project.copyWith(packages = updatedPackages))
    }

    fun deletePackage(projectId: String, packageId: String) {
        val project = getProject(projectId) ?: return
        val updatedPackages = project.packages.filter { it.id != packageId }
        updateProject(project.copyWith(packages = updatedPackages))
    }

    fun copyPackage(projectId: String, pkg: UdpPackageData) {
        val copy = pkg.copyWith(
            id = System.currentTimeMillis().toString(),
            name = "${pkg.name} (Copy)"
        )
        addPackage(projectId, copy)
    }

    // ===== Sending =====

    fun sendPackage(project: ProjectData, pkg: UdpPackageData) {
        viewModelScope.launch {
            _isSending.value = true
            // Clears any earlier result first, so the UI drops the old message while this send
            // runs.
            _sendResult.value = null

            // Package addresses take precedence over the project's; broadcast if requested or nothing specific is set
            val useBroadcast = pkg.isBroadcast || (project.isBroadcast && pkg.ipAddresses.isEmpty())
            // For example, with no package IPs and a project set to broadcast, the send is a
            // broadcast; if the package lists IPs, those are used unicast even when the project is
            // set to broadcast.
            val targetIps = if (pkg.ipAddresses.isNotEmpty()) pkg.ipAddresses else project.ipAddresses

            val results = udpService.sendAdvanced(
                data = pkg.data,
                port = project.port,
                isBroadcast = useBroadcast,
                ipAddresses = if (useBroadcast) emptyList() else targetIps
            )

            // Counts the entries in results whose value is true; with 3 targets and 2 true values,
            // the partial branch reports "sent to 2 of 3 addresses". An empty map gives 0 == 0,
            // which takes the all-succeeded branch.
            val successCount = results.values.count { it }
            val totalCount = results.size
            val hasAnySuccess = successCount > 0
            val allSucceeded = successCount == totalCount

            _isSending.value = false

            if (allSucceeded) {
                _lastSentPackageId.value = pkg.id
                // lastSentPackageId marks the package for 2 seconds, and the success message is
                // posted only after that delay; if the scope is cancelled during the delay, no
                // result is posted.
                delay(2000)
                _lastSentPackageId.value = null

                _sendResult.value = SendResult(
                    message = if (useBroadcast) {
                        "\"${pkg.name}\" broadcast successfully!"
                    } else {
                        // The address count appears only for non-broadcast sends with more than
                        // one result entry.
                        if (totalCount > 1) "\"${pkg.name}\" sent to $totalCount addresses!"
                        else "\"${pkg.name}\" sent successfully!"
                    },
                    isSuccess = true,
                    isPartial = false
                )
            } else if (hasAnySuccess) {
                // Partial success
                _sendResult.value = SendResult(
                    message = "\"${pkg.name}\" sent to $successCount of $totalCount addresses",
                    isSuccess = true,
                    isPartial = true
                )
            } else {
                // All failed
                _sendResult.value = SendResult(
                    message = "Failed to send \"${pkg.name}\"",
                    isSuccess = false,
                    isPartial = false
                )
            }
        }
    }

    fun clearSendResult() {
        _sendResult.value = null
    }

    // ===== Listening =====

    fun startListening(port: Int) {
        // Only one listener may run at a time, and a new start clears any earlier listen error.
        if (_isListening.value) return
        _listenError.value = null

        listenJob = viewModelScope.launch {
            _isListening.value = true
            try {
                // Each received datagram becomes a message whose id joins the current millis, the
                // sender IP and the sender port, and it is put at the front of the list.
                udpService.startListening(port) { data, senderIp, senderPort ->
                    val newMessage = ReceivedMessage(
                        id = "${System.currentTimeMillis()}_${senderIp}_$senderPort",
                        data = data,
                        senderIp = senderIp,
                        port = senderPort
                    )

                    // Newest messages first
                    _receivedMessages.value = listOf(newMessage) + _receivedMessages.value
                }
            } catch (e: CancellationException) {
                // stopListening cancels this job: that is a stop, not an error.
                throw e
            } catch (e: Exception) {
                // Any other failure is kept as text for the UI, and the coroutine then falls
                // through to reset the listening flag.
                _listenError.value = e.message ?: "Failed to start listener"
            }
            // Reached after a normal return or a caught error; a cancelled job rethrows before
            // this line and never reaches it.
            _isListening.value = false
        }
    }

    fun stopListening() {
        listenJob?.cancel()
        udpService.stopListening()
        listenJob = null
        // The flag is reset here because a cancelled listener coroutine skips its own reset.
        _isListening.value = false
    }

    fun clearReceivedMessages() {
        _receivedMessages.value = emptyList()
    }

    fun clearListenError() {
        _listenError.value = null
    }
}
