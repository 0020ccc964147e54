/*
 * Shows how an activity wires up the phone number hint provider and the window layout tracker, and
 * the tests drive it as their host. The provider is attached in onCreate. A single listener is
 * registered in onStart and removed in onStop, so the public windowLayoutInfo field holds the
 * newest layout only while the activity is started.
 */
package app.example

import android.content.Context
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo

import app.datastore.preferencesDataStore
import app.phonehint.GmsPhoneNumberHintProvider
import app.phonehint.PhoneNumberHintProvider
import app.window.WindowLayoutTracker

/** One store for the whole app, declared once at top level. */
val Context.settings by preferencesDataStore("settings")

/** How an app joins the library's three parts. */
class ExampleActivity : ComponentActivity() {
    val phoneNumberHints: PhoneNumberHintProvider = GmsPhoneNumberHintProvider()
    private lateinit var windowLayouts: WindowLayoutTracker
    var windowLayoutInfo: WindowLayoutInfo? = null
    // Holds one instance so that removeListener gets the exact object that addListener registered.
    private val layoutListener = Consumer<WindowLayoutInfo> { windowLayoutInfo = it }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        phoneNumberHints.attach(this)
        windowLayouts = WindowLayoutTracker(WindowInfoTracker.getOrCreate(this))
    }

    override fun onStart() {
        super.onStart()
        // Runs the listener on the main thread, whose looper the tests idle in order to deliver
        // layouts.
        windowLayouts.addListener(this, mainExecutor, layoutListener)
    }

    override fun onStop() {
        windowLayouts.removeListener(layoutListener)
        super.onStop()
    }
}
