/*
 * Defines a phone number picker: attach it to an activity, then request numbers, while the host
 * forwards activity results so the provider can claim its own.
 */
package app.phonehint

import android.app.Activity
import android.content.Intent

import app.core.ValueOrError

interface PhoneNumberHintProvider {
    fun attach(activity: Activity)

    fun requestPhoneNumber(fallbackToCredentialPicker: Boolean, callback: (ValueOrError<String, Exception>) -> Unit)

    /** @return true if the result was handled */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
