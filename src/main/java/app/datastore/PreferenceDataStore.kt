package app.datastore

import android.content.Context

import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences

import kotlin.properties.ReadOnlyProperty

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Create PreferenceDataStore from name.
 *
 * @param name The name of the store
 * @param corruptionHandler The corruption handler
 * @param produceMigrations list of DataMigrations
 * @param scope scope the coroutines in scope
 * @return DataStore delegate
 */
public fun preferencesDataStore(
    name: String,
    corruptionHandler: ReplaceFileCorruptionHandler<Preferences>? = null,
    produceMigrations: (Context) -> List<DataMigration<Preferences>> = { emptyList() },
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
): ReadOnlyProperty<Context, DataStore<Preferences>> {
    // Each call builds a new delegate with its own cache, so declare it once, at top level. The
    // default scope runs on the IO dispatcher, and its SupervisorJob keeps one failed child from
    // cancelling the scope.
    return PreferenceDataStoreDelegate(name, corruptionHandler, produceMigrations, scope)
}
