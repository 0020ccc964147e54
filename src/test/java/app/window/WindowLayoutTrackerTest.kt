/*
 * Checks that ExampleActivity's layout listener gets window layouts while the activity is started
 * and stops getting them after stop. The test swaps in a decorator that merges the device's own
 * layouts with a flow it controls, and resets the tracker after each test so the override does not
 * leak. idleUntil, which the phone hint tests also use, pumps the main looper until a condition
 * holds.
 */
package app.window

import android.app.Activity
import android.os.Looper

import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator
import androidx.window.layout.WindowLayoutInfo

import app.example.ExampleActivity

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.merge

import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WindowLayoutTrackerTest {
    /**
     * One slot of buffer lets tryEmit succeed when a collector is not ready for the value at once.
     */
    private val changes = MutableSharedFlow<WindowLayoutInfo>(extraBufferCapacity = 1)

    @After
    fun resetTracker() = WindowInfoTracker.reset()

    @Test
    fun listenerGetsLayoutsUntilRemoved() {
        // The device's own layouts, plus changes that the test emits.
        WindowInfoTracker.overrideDecorator(object : WindowInfoTrackerDecorator {
            override fun decorate(tracker: WindowInfoTracker) = object : WindowInfoTracker {
                override fun windowLayoutInfo(activity: Activity) =
                    merge(tracker.windowLayoutInfo(activity), changes)
            }
        })
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = controller.get()
        // Waits for the device's first layout so the collector is subscribed; with no replay, an
        // emit that came before subscription would be lost.
        idleUntil { activity.windowLayoutInfo != null }

        val change = WindowLayoutInfo(emptyList())
        changes.tryEmit(change)
        idleUntil { activity.windowLayoutInfo === change }
        assertSame(change, activity.windowLayoutInfo)

        controller.stop()
        // Clears the field so that any delivery after stop would show up.
        activity.windowLayoutInfo = null
        changes.tryEmit(WindowLayoutInfo(emptyList()))
        // A fixed number of idle rounds, because waiting for something not to happen cannot use
        // idleUntil.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertNull(activity.windowLayoutInfo)
    }
}

/** Idles the main looper until [done] holds, for a bounded time. */
fun idleUntil(done: () -> Boolean) {
    // Polls at most 100 times, 50 ms apart, so the wait is about 5 s at most.
    repeat(100) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
    // One last check after the final idle, failing with "timed out".
    assertTrue("timed out", done())
}
