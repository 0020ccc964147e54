/*
 * Checks the app's preferences store wrapper against the real DataStore preferences machinery
 * under Robolectric. Each store is a top-level Context delegate, and each test touches its store
 * through the shared application context: one edits and then reads the settings file both through
 * the store and straight from disk, one relies on a migration that runs on first read, and one
 * plants unreadable bytes before the first read so that the corruption handler supplies the data.
 */
package app.datastore

import android.content.Context

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataMigration
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey

import app.example.settings

import java.io.File

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

private val NAME = stringPreferencesKey("name")
private val COUNT = intPreferencesKey("count")

/**
 * The migration list is given as a producer, and CountMigration decides for itself whether it
 * applies.
 */
private val Context.migrated by preferencesDataStore(
    "migrated",
    produceMigrations = { listOf(CountMigration) }
)
private val Context.corrupt by preferencesDataStore(
    "corrupt",
    corruptionHandler = ReplaceFileCorruptionHandler { preferencesOf(COUNT to -1) }
)

/**
 * Migrates only while COUNT is missing: a fresh store with no COUNT gets COUNT = 7, and a store
 * that already has COUNT is left alone.
 */
private object CountMigration : DataMigration<Preferences> {
    override suspend fun shouldMigrate(currentData: Preferences) = COUNT !in currentData
    override suspend fun migrate(currentData: Preferences) =
        currentData.toMutablePreferences().apply { set(COUNT, 7) }
    override suspend fun cleanUp() {}
}

@RunWith(RobolectricTestRunner::class)
class PreferenceDataStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun editsPersistToTheFileAndReadBack() = runBlocking<Unit> {
        // Each read of the delegate must return the same store instance, not a new store per
        // access.
        assertSame(context.settings, context.settings)
        context.settings.edit {
            it[NAME] = "Ada"
            it[COUNT] = 3
        }
        val read = context.settings.data.first()
        assertEquals("Ada", read[NAME])
        assertEquals(3, read[COUNT])

        // Reads the file again with the serializer, without going through the store, to show that
        // the edit reached disk and not only memory.
        val file = File(context.filesDir, "datastore/settings.preferences_pb")
        assertEquals(file, context.preferencesFile("settings"))
        // Entries in the raw map are keyed by each key's name string.
        val map = file.inputStream().use { PreferencesSerializer.readFrom(it) }.preferencesMap
        assertEquals("Ada", map["name"]!!.string)
        assertEquals(3, map["count"]!!.integer)
    }

    @Test
    fun migrationRunsOnFirstUse() = runBlocking<Unit> {
        assertEquals(7, context.migrated.data.first()[COUNT])
    }

    @Test
    fun corruptFileIsReplacedByTheHandler() = runBlocking<Unit> {
        val garbage = byteArrayOf(0x0a, 0x7f, 0x01)
        // The bytes are written before the store is first read, so that read meets them; mkdirs
        // creates the store's directory, which may not exist yet.
        context.preferencesFile("corrupt").apply { parentFile!!.mkdirs() }.writeBytes(garbage)
        // The handler's replacement data, COUNT = -1, comes back in place of a read failure.
        assertEquals(-1, context.corrupt.data.first()[COUNT])
        assertThrows(CorruptionException::class.java) {
            PreferencesSerializer.readFrom(garbage.inputStream())
        }
    }
}
