/*
 * Stores the employee name, server URL and device token in a preferences DataStore and reads them
 * back as a flow of Enrollment values, which emits again after each save.
 */
package com.ralvetor.companion

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.dataStore by preferencesDataStore("companion")

object Prefs {
    private val KEY_NAME = stringPreferencesKey("employee_name")
    private val KEY_URL = stringPreferencesKey("server_url")
    private val KEY_TOKEN = stringPreferencesKey("device_token")

    // Keys never written come back as empty strings, so before the first save every Enrollment
    // field is empty.
    fun flow(ctx: Context): Flow<Enrollment> = ctx.dataStore.data.map { p ->
        Enrollment(
            name = p[KEY_NAME].orEmpty(),
            serverUrl = p[KEY_URL].orEmpty(),
            deviceToken = p[KEY_TOKEN].orEmpty(),
        )
    }

    suspend fun save(ctx: Context, name: String, serverUrl: String, token: String) {
        // All three keys change in one edit. For example, a URL of " h/api// " is stored as
        // "h/api", while the token is kept as given.
        ctx.dataStore.edit { p ->
            p[KEY_NAME] = name.trim()
            // Stored without trailing slashes
            p[KEY_URL] = serverUrl.trim().trimEnd('/')
            p[KEY_TOKEN] = token
        }
    }
}
