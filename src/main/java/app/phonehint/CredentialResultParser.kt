package app.phonehint

import android.app.Activity

import androidx.activity.result.ActivityResult

import app.core.ValueOrError

import com.google.android.gms.auth.api.credentials.Credential

internal object CredentialResultParser {
    /**
     * Reads the number from the Credential that the Credentials hint picker returns; its id is
     * the phone number.
     */
    fun parsePhoneNumberFromCredentialResult(result: ActivityResult): ValueOrError<String, Exception> {
        if (result.resultCode != Activity.RESULT_OK) {
            return ValueOrError(null, Exception("User cancelled the hint selection"))
        }
        @Suppress("DEPRECATION")
        val credential: Credential? = result.data?.getParcelableExtra(Credential.EXTRA_KEY)
        return credential?.let { ValueOrError(it.id, null) }
            ?: ValueOrError(null, Exception("No credential data found in intent"))
    }
}
