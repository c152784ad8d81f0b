/*
 * Starts the app's Compose interface, setting CompanionApp as this activity's whole content each
 * time the activity is created.
 */
package com.ralvetor.companion

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent { CompanionApp() }
  }
}
