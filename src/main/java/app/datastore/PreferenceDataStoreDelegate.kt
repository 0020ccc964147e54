/*
 * Lazily builds one preferences DataStore per delegate instance and hands it out as a read-only
 * property on any Context. The first getValue call creates the store under a lock, and later calls
 * return the cached instance without locking.
 */
package app.datastore

import android.content.Context

import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences

import kotlin.properties.ReadOnlyProperty

import kotlinx.coroutines.CoroutineScope

/** Create preference datastore */
class PreferenceDataStoreDelegate(
    private val name: String,
    private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope
) : ReadOnlyProperty<Context, DataStore<Preferences>> {
    /**
     * Volatile so that a store published inside the lock is seen by threads reading it on the
     * unlocked fast path.
     */
    @Volatile
    private var cachedStore: DataStore<Preferences>? = null

    private val lock = Any()
    override fun getValue(
        thisRef: Context,
        property: kotlin.reflect.KProperty<*>
    ): DataStore<Preferences> {
        // The second null check inside the lock stops two threads that both missed the cache from
        // each creating a store for the same file.
        return cachedStore ?: synchronized(lock) {
            cachedStore ?: run {
                // Migrations and the file path both use the application context, so the store does
                // not capture whichever Context first read the property.
                val applicationContext = thisRef.applicationContext
                PreferenceDataStoreFactory.create(
                    corruptionHandler = corruptionHandler,
                    migrations = produceMigrations(applicationContext),
                    scope = scope
                ) {
                    applicationContext.preferencesFile(name)
                }.also { cachedStore = it }
            }
        }
    }
}
