/*
 * Obtains the user's phone number through Google Play services. It first uses the Identity phone
 * number hint and, on request, falls back to the older Credentials hint picker when the hint
 * intent cannot be fetched. attach must run before requestPhoneNumber, because it stores the
 * activity and, for a ComponentActivity, registers the two result launchers. requestPhoneNumber
 * saves the callback, fetches a PendingIntent and launches it. The user's choice returns through a
 * launcher callback, or through onActivityResult for activities without launchers. Each outcome is
 * delivered as a ValueOrError holding either a number or an exception.
 */
package app.phonehint

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts

import app.core.ValueOrError
import app.model.HintProviderType

import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsOptions
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity

internal class GmsPhoneNumberHintProvider : PhoneNumberHintProvider {
    private lateinit var phoneNumberHintIntentResultLauncher: ActivityResultLauncher<IntentSenderRequest>
    private lateinit var fallbackPhoneNumberHintIntentResultLauncher: ActivityResultLauncher<IntentSenderRequest>
    private lateinit var mActivity: Activity
    /**
     * Only the latest request's callback is kept, and results from launchers and onActivityResult
     * go to it; a second request made before the first result arrives replaces it.
     */
    private var callback: ((ValueOrError<String, Exception>) -> Unit)? = null

    override fun attach(activity: Activity) {
        this.mActivity = activity
        // registerForActivityResult exists only on ComponentActivity and must run before the
        // activity is started; for other activities the launchers stay uninitialized and results
        // arrive through onActivityResult.
        if (activity is ComponentActivity) {
            phoneNumberHintIntentResultLauncher =
                activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
                    val phoneResult: ValueOrError<String, Exception> =
                        try {
                            // Any exception thrown while extracting the number is reported as the
                            // error half rather than escaping the launcher callback.
                            ValueOrError(Identity.getSignInClient(activity).getPhoneNumberFromIntent(result.data), null)
                        } catch (e: Exception) {
                            ValueOrError(null, e)
                        }

                    callback?.invoke(phoneResult)
                }

            fallbackPhoneNumberHintIntentResultLauncher =
                activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
                    callback?.invoke(CredentialResultParser.parsePhoneNumberFromCredentialResult(result))
                }
        }
    }

    override fun requestPhoneNumber(
        fallbackToCredentialPicker: Boolean,
        callback: (ValueOrError<String, Exception>) -> Unit
    ) {
        this.callback = callback
        // The Play services request and the launch that follows are started from the UI thread, so
        // callers may call this from another thread.
        mActivity.runOnUiThread {
            Identity.getSignInClient(mActivity)
                .getPhoneNumberHintIntent(GetPhoneNumberHintIntentRequest.builder().build())
                .addOnSuccessListener(IdentityHintCallback(callback)::invoke)
                .addOnFailureListener { e ->
                    if (fallbackToCredentialPicker) {
                        // This runs only when the hint intent itself could not be obtained; a user
                        // dismissing a shown hint is reported by the result handlers instead.
                        launchCredentialPicker()
                    } else {
                        callback(ValueOrError(null, e))
                    }
                }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            // This code is reached only when the hint was started with startIntentSenderForResult
            // and the host forwards its activity result here.
            PHONE_NUMBER_HINT_REQUEST_CODE -> {
                // Handle GMS Identity result
                val result: ValueOrError<String, Exception> = if (resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK intent without the extra still produces an error rather than a
                    // null number.
                    data?.getStringExtra(PHONE_NUMBER_HINT_RESULT_KEY)?.let { phoneNumber ->
                        ValueOrError(phoneNumber, null)
                    } ?: ValueOrError(null, Exception("No phone number data found in intent"))
                } else {
                    ValueOrError(null, Exception("User cancelled the hint selection"))
                }
                callback?.invoke(result)
                // Returning true tells the host that this request code belonged to the provider;
                // any other code falls through to false.
                return true
            }
            CREDENTIAL_PICKER_REQUEST_CODE -> {
                // Handle Credential Picker result
                callback?.invoke(CredentialResultParser.parsePhoneNumberFromCredentialResult(ActivityResult(resultCode, data)))
                return true
            }
        }
        return false
    }

    /**
     * The fallback uses the legacy Credentials hint picker, limited to phone number identifiers.
     */
    private fun launchCredentialPicker() {
        val hintRequest =
            HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build()

        val options =
            CredentialsOptions.Builder()
                .forceEnableSaveDialog()
                .build()

        // with makes the picker PendingIntent the receiver, so intentSender below refers to it.
        with(
            Credentials
                .getClient(mActivity, options)
                .getHintPickerIntent(hintRequest)
        ) {
            try {
                // If the launcher is initialized, use it; otherwise start the intent sender from the activity.
                if (this@GmsPhoneNumberHintProvider::fallbackPhoneNumberHintIntentResultLauncher.isInitialized) {
                    selectLauncher(HintProviderType.GoogleCredential).launch(
                        IntentSenderRequest.Builder(intentSender).build()
                    )
                } else {
                    mActivity.startIntentSenderForResult(
                        intentSender,
                        CREDENTIAL_PICKER_REQUEST_CODE,
                        null,
                        0,
                        0,
                        0
                    )
                }
            } catch (e: Exception) {
                // Launch failures go to the callback saved by requestPhoneNumber, just as picker
                // results do.
                callback?.invoke(ValueOrError(null, e))
            }
        }
    }

    /**
     * Any type other than GoogleIdentity, including GoogleCredential, selects the fallback
     * launcher.
     */
    private fun selectLauncher(type: HintProviderType): ActivityResultLauncher<IntentSenderRequest> =
        if (type == HintProviderType.GoogleIdentity) phoneNumberHintIntentResultLauncher else fallbackPhoneNumberHintIntentResultLauncher

    /**
     * Holds the requesting call's own callback, so a launch failure reaches that caller even if a
     * later request has replaced the stored one.
     */
    private inner class IdentityHintCallback(
        private val callback: (ValueOrError<String, Exception>) -> Unit
    ) : (PendingIntent) -> Unit {
        override fun invoke(pendingIntent: PendingIntent) {
            try {
                // If the launcher is initialized, use it; otherwise start the intent sender from the activity.
                if (this@GmsPhoneNumberHintProvider::phoneNumberHintIntentResultLauncher.isInitialized) {
                    selectLauncher(HintProviderType.GoogleIdentity).launch(
                        IntentSenderRequest.Builder(pendingIntent.intentSender).build()
                    )
                } else {
                    mActivity.startIntentSenderForResult(
                        pendingIntent.intentSender,
                        PHONE_NUMBER_HINT_REQUEST_CODE,
                        null,
                        0,
                        0,
                        0
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                callback(ValueOrError(null, e))
            }
        }
    }

    companion object {
        /**
         * These codes tell the two flows apart in onActivityResult and must not clash with other
         * request codes the host activity uses.
         */
        private const val PHONE_NUMBER_HINT_REQUEST_CODE: Int = 9767355
        private const val PHONE_NUMBER_HINT_RESULT_KEY: String = "phone_number_hint_result"
        private const val CREDENTIAL_PICKER_REQUEST_CODE: Int = 9767356
    }
}
