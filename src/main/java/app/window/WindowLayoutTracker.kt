/*
 * Wraps a WindowInfoTracker, passing its layout flow through unchanged and adding callback-style
 * listener registration for code that does not use coroutines.
 */
package app.window

import android.app.Activity

import androidx.core.util.Consumer
import androidx.window.java.core.CallbackToFlowAdapter
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo

import java.util.concurrent.Executor

import kotlinx.coroutines.flow.Flow

internal class WindowLayoutTracker private constructor(
    private val tracker: WindowInfoTracker,
    private val listenerRegistry: CallbackToFlowAdapter
) : WindowInfoTracker {

    constructor(tracker: WindowInfoTracker) : this(tracker, CallbackToFlowAdapter())

    override fun windowLayoutInfo(activity: Activity): Flow<WindowLayoutInfo> = tracker.windowLayoutInfo(activity)

    fun addListener(
        activity: Activity,
        executor: Executor,
        consumer: Consumer<WindowLayoutInfo>
    ) {
        // Each call collects a new layout flow for the activity and delivers updates to the
        // consumer on the executor until removeListener disconnects that same consumer.
        listenerRegistry.connect(executor, consumer, tracker.windowLayoutInfo(activity))
    }

    fun removeListener(consumer: Consumer<WindowLayoutInfo>) {
        listenerRegistry.disconnect(consumer)
    }
}
