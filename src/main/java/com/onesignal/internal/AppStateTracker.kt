/*
 * Keeps an activity-lifecycle view of the app. A count of started but not yet stopped activities
 * answers isForeground, and a weak reference to the last created, started or resumed activity
 * answers activity(). Registering in init means that constructing the tracker starts it;
 * activities started before that are not counted.
 */
package com.onesignal.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

/**
 * Tracks whether the app has any started Activity and which Activity was
 * most recently created, started or resumed.
 */
internal class AppStateTracker(application: Application) : Application.ActivityLifecycleCallbacks {
    /**
     * Started minus stopped activities, never below zero. A value above zero means foreground.
     */
    private val visibleActivityCount = AtomicInteger(0)

    /**
     * Weak, so a finished activity can be collected. Volatile, so callers on other threads see the
     * latest assignment.
     */
    @Volatile
    private var current: WeakReference<Activity> = WeakReference(null)

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun isForeground(): Boolean = visibleActivityCount.get() > 0
    fun activity(): Activity? = current.get()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        current = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        current = WeakReference(activity)
        visibleActivityCount.incrementAndGet()
    }

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        // Decrement without ever going below zero.
        while (true) {
            val count = visibleActivityCount.get()
            // If another thread changed the count between get and compareAndSet, the loop retries
            // with the new value. At zero it stops without writing.
            if (count <= 0 || visibleActivityCount.compareAndSet(count, count - 1)) {
                break
            }
        }
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Cleared only when the destroyed activity is the current one, so a newer activity
        // recorded in the meantime stays.
        if (current.get() === activity) current.clear()
    }
}
