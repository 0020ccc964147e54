/*
 * Parses stored preferences from a stream and reports malformed bytes as a DataStore
 * CorruptionException.
 */
package app.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.PreferencesProto
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException

import java.io.IOException
import java.io.InputStream

class PreferencesSerializer {
    companion object {
        @Throws(IOException::class)
        fun readFrom(input: InputStream): PreferencesProto.PreferenceMap = try {
            PreferencesProto.PreferenceMap.parseFrom(input)
        } catch (exception: InvalidProtocolBufferException) {
            // Rethrowing as CorruptionException lets a configured ReplaceFileCorruptionHandler
            // take over; other IOExceptions pass through unchanged.
            throw CorruptionException("Unable to parse preferences proto.", exception)
        }
    }
}
