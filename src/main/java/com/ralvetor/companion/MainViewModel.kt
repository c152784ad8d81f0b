/*
 * Holds the screen's UiState in a StateFlow and changes it only by copying the current value. On
 * creation it reads the saved enrollment once and fills in the outbox counts. enroll registers
 * with the server, saves the result and schedules background sync; submitFeedback queues a draft
 * locally; syncNow sends the queued calls and feedback, then drains them. Each successful path
 * ends by recounting the outbox through refreshCounts.
 */
package com.ralvetor.companion

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    init {
        viewModelScope.launch {
            // first() takes a single value and stops collecting, so later preference changes reach
            // the state only through explicit refreshCounts calls.
            val enr = Prefs.flow(getApplication()).first()
            refreshCounts(enr)
        }
    }

    private suspend fun refreshCounts(enr: Enrollment) {
        val ob = OutboxStore.peek(getApplication())
        // copy leaves busy and error as they are; only loading, enrollment and the two counts
        // change.
        _state.value = _state.value.copy(
            loading = false,
            enrollment = enr,
            pendingCalls = ob.calls.size,
            pendingFeedback = ob.feedback.size,
        )
    }

    /** Enrol this device against the server. */
    fun enroll(name: String, serverUrl: String) {
        // Blank input sets the error at once, without launching a coroutine or touching the
        // network.
        if (name.isBlank() || serverUrl.isBlank()) {
            _state.value = _state.value.copy(error = "Your name and server URL are required")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            try {
                val url = serverUrl.trim().trimEnd('/')
                val resp = Api(url).register(
                    RegisterRequest(
                        name = name.trim(),
                        deviceModel = Build.MANUFACTURER + " " + Build.MODEL,
                        osVersion = "Android " + Build.VERSION.RELEASE,
                    ),
                )
                Prefs.save(getApplication(), name, url, resp.deviceToken)
                // The enrollment is read back from Prefs rather than built here, so the state
                // matches what was stored.
                val enr = Prefs.flow(getApplication()).first()
                SyncWorker.schedule(getApplication())
                _state.value = _state.value.copy(busy = false)
                refreshCounts(enr)
            } catch (e: Exception) {
                // Any exception from registration, saving or scheduling ends here; the fixed text
                // is used when the exception has no message.
                _state.value = _state.value.copy(busy = false, error = e.message ?: "Registration failed")
            }
        }
    }

    fun submitFeedback(customerNumber: String, rating: Int, verbatim: String, onDone: () -> Unit) {
        viewModelScope.launch {
            // Feedback is only stored locally here; it reaches the server through a later sync.
            OutboxStore.addFeedback(
                getApplication(),
                FeedbackDraft(customerNumber.trim(), rating, verbatim.trim()),
            )
            refreshCounts(_state.value.enrollment)
            // onDone runs after the counts update, and is skipped if storing the draft throws.
            onDone()
        }
    }

    /** Push the outbox to the server now. */
    fun syncNow() {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            val enr = _state.value.enrollment
            try {
                val ob = OutboxStore.peek(getApplication())
                Api(enr.serverUrl).sync(
                    SyncPayload(
                        deviceToken = enr.deviceToken,
                        batteryPct = -1,
                        calls = ob.calls,
                        feedback = ob.feedback,
                    ),
                )
                // Runs only if sync returned without throwing, and receives the same snapshot that
                // was sent; on failure the outbox stays as it was for a retry.
                OutboxStore.drain(getApplication(), ob)
                _state.value = _state.value.copy(busy = false)
                refreshCounts(enr)
            } catch (e: Exception) {
                _state.value = _state.value.copy(busy = false, error = e.message ?: "Sync failed")
            }
        }
    }

    fun clearError() { _state.value = _state.value.copy(error = null) }
}
