package app.datastore

import android.content.Context

import androidx.datastore.dataStoreFile

import java.io.File

/** Get a file from name */
public fun Context.preferencesFile(name: String): File {
    // Callers pass the bare name. For example, "settings" becomes settings.preferences_pb in the
    // DataStore directory.
    return dataStoreFile(name + ".preferences_pb")
}
