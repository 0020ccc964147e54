/*
 * Drives GmsPhoneNumberHintProvider under Robolectric, both inside ExampleActivity and attached to
 * a plain Activity. Each test starts a request, uses idleUntil to wait until the provider has
 * launched an IntentSender or has called back, and then feeds a result either through the shadow
 * activity or through the provider's onActivityResult. The shared result field keeps the last
 * ValueOrError that the callback got.
 */
package app.phonehint

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager

import app.core.ValueOrError
import app.example.ExampleActivity
import app.window.idleUntil

import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.common.api.ApiException

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val NUMBER = "+15550100"
/**
 * The provider must use these request codes: the test reads the picker code from the launched
 * request and feeds both codes to onActivityResult.
 */
private const val IDENTITY_CODE = 9767355
private const val PICKER_CODE = 9767356

@RunWith(RobolectricTestRunner::class)
class PhoneNumberHintTest {
    private var result: ValueOrError<String, Exception>? = null
    /**
     * A Credential whose id is NUMBER, which CredentialResultParser returns as the phone number.
     */
    private val credential = Intent().putExtra(Credential.EXTRA_KEY, Credential.Builder(NUMBER).build())

    @Test
    fun withoutFallbackTheIdentityFailureReachesTheCallback() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val info = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
        assertEquals(12451000, info.metaData.getInt("com.google.android.gms.version"))

        activity.phoneNumberHints.requestPhoneNumber(false) { result = it }
        idleUntil { result != null }
        assertNull(result!!.value)
        // The identity call's ApiException reaches the callback as is, with its status code kept.
        assertEquals(17, (result!!.error as ApiException).statusCode)
    }

    @Test
    fun fallbackPickerResultReachesTheCallback() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        activity.phoneNumberHints.requestPhoneNumber(true) { result = it }
        idleUntil { shadow.lastIntentSenderRequest != null }
        val picked = shadow.lastIntentSenderRequest
        // Delivers the result through the activity's own result path, not through the provider
        // directly.
        shadow.callOnActivityResult(picked.requestCode, Activity.RESULT_OK, credential)
        assertEquals(ValueOrError(NUMBER, null), result)

        activity.phoneNumberHints.requestPhoneNumber(true) { result = it }
        // Compares by identity because the first request stays recorded until a new one replaces
        // it.
        idleUntil { shadow.lastIntentSenderRequest !== picked }
        shadow.callOnActivityResult(shadow.lastIntentSenderRequest.requestCode, Activity.RESULT_CANCELED, null)
        assertNotNull(result!!.error)
    }

    @Test
    fun plainActivityForwardsResultsByRequestCode() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Attached to a plain Activity, the provider gets no results on its own, so the test
        // forwards them by hand.
        val provider = GmsPhoneNumberHintProvider().apply { attach(activity) }
        provider.requestPhoneNumber(true) { result = it }
        idleUntil { shadowOf(activity).lastIntentSenderRequest != null }
        assertEquals(PICKER_CODE, shadowOf(activity).lastIntentSenderRequest.requestCode)

        // Clears result first, so each returned value comes only from that one forwarded call, and
        // requires that the provider claims the request code.
        fun forward(requestCode: Int, resultCode: Int, data: Intent?): ValueOrError<String, Exception>? {
            result = null
            assertTrue(provider.onActivityResult(requestCode, resultCode, data))
            return result
        }
        assertEquals(NUMBER, forward(PICKER_CODE, Activity.RESULT_OK, credential)!!.value)
        // RESULT_OK with no credential extra still yields an error, not a null value.
        assertNotNull(forward(PICKER_CODE, Activity.RESULT_OK, Intent())!!.error)
        assertNotNull(forward(PICKER_CODE, Activity.RESULT_CANCELED, null)!!.error)
        // The identity path reads the number from this string extra.
        val hint = Intent().putExtra("phone_number_hint_result", NUMBER)
        assertEquals(NUMBER, forward(IDENTITY_CODE, Activity.RESULT_OK, hint)!!.value)
        assertNotNull(forward(IDENTITY_CODE, Activity.RESULT_OK, null)!!.error)
        // A non-OK result code gives an error even when the intent carries a number.
        assertNotNull(forward(IDENTITY_CODE, Activity.RESULT_CANCELED, hint)!!.error)
        // An unknown request code returns false, leaving that result to the host.
        assertFalse(provider.onActivityResult(1, Activity.RESULT_OK, hint))
    }
}
