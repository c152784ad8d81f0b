/*
 * Draws the app's single Compose screen from the view model's state flow and redraws it on each
 * change. An error, when there is one, shows above everything, with a button that clears it. Below
 * it the screen shows a spinner while loading, the enrolment form while the device is not
 * onboarded, and the home view otherwise. The form and home keep their input in saveable state and
 * pass it to the view model, which owns busy, loading and the counts.
 */
package com.ralvetor.companion

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** The app's one screen: progress, the enrolment form, or home. */
@Composable
fun CompanionApp(vm: MainViewModel = viewModel()) {
    val state by vm.state.collectAsState()
    CompanionTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                state.error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = vm::clearError) { Text("Dismiss") }
                }
                when {
                    // Loading is checked first, so neither form shows while it is true.
                    state.loading -> CircularProgressIndicator()
                    !state.enrollment.isOnboarded -> EnrollForm(state.busy, vm)
                    else -> Home(state, vm)
                }
            }
        }
    }
}

@Composable
private fun EnrollForm(busy: Boolean, vm: MainViewModel) {
    var name by rememberSaveable { mutableStateOf("") }
    var serverUrl by rememberSaveable { mutableStateOf("") }
    Text("Enrol this device", style = MaterialTheme.typography.titleLarge)
    OutlinedTextField(name, { name = it }, label = { Text("Your name") })
    OutlinedTextField(serverUrl, { serverUrl = it }, label = { Text("Server URL") })
    // The button is only disabled while busy, and the text goes to the view model exactly as
    // typed.
    Button(onClick = { vm.enroll(name, serverUrl) }, enabled = !busy) { Text("Enrol") }
}

@Composable
private fun Home(state: UiState, vm: MainViewModel) {
    var customerNumber by rememberSaveable { mutableStateOf("") }
    // The rating starts at 5, the chips below allow 1 to 5, and clearing after a submit resets it
    // to 5.
    var rating by rememberSaveable { mutableIntStateOf(5) }
    var verbatim by rememberSaveable { mutableStateOf("") }
    Text("Enrolled: ${state.enrollment.name}", style = MaterialTheme.typography.titleLarge)
    Text("Server: ${state.enrollment.serverUrl}")
    Text("Pending calls: ${state.pendingCalls}")
    Text("Pending feedback: ${state.pendingFeedback}")
    Button(onClick = vm::syncNow, enabled = !state.busy) { Text("Sync now") }
    OutlinedTextField(customerNumber, { customerNumber = it }, label = { Text("Customer number") })
    Text("Rating")
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        for (r in 1..5) FilterChip(rating == r, { rating = r }, { Text("$r") })
    }
    OutlinedTextField(verbatim, { verbatim = it }, label = { Text("Verbatim") })
    // The fields are cleared only by the callback handed to the view model, not by the tap itself.
    Button(onClick = {
        vm.submitFeedback(customerNumber, rating, verbatim) { customerNumber = ""; rating = 5; verbatim = "" }
    }) { Text("Add feedback") }
}
