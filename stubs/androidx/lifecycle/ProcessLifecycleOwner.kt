// Stand-in for androidx.lifecycle.ProcessLifecycleOwner (lifecycle-process ships only as an AAR,
// which Maven cannot put on the compile class path; lifecycle-common has no LifecycleRegistry).
// The process lifecycle follows the app's activities: STARTED while at least one activity is
// started, RESUMED while one is resumed, back to CREATED when the last one stops. It calls the
// observers' DefaultLifecycleObserver (or any LifecycleObserver) callbacks on the main thread.
package androidx.lifecycle

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityThread
import android.app.Application
import android.os.Bundle
import java.util.Collections
import java.util.WeakHashMap

class ProcessLifecycleOwner private constructor() : LifecycleOwner {

    private val registry = ProcessLifecycle(this)

    override val lifecycle: Lifecycle
        get() = registry

    private var application: Application? = null
    private val startedActivities: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())
    private val resumedActivities: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

        override fun onActivityStarted(activity: Activity) {
            startedActivities.add(activity)
            if (!registry.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                registry.moveTo(Lifecycle.State.STARTED)
            }
        }

        override fun onActivityResumed(activity: Activity) {
            startedActivities.add(activity)
            resumedActivities.add(activity)
            registry.moveTo(Lifecycle.State.RESUMED)
        }

        override fun onActivityPaused(activity: Activity) {
            resumedActivities.remove(activity)
            // A configuration change (rotation) recreates the activity at once, so the process
            // does not leave the foreground.
            if (resumedActivities.isEmpty() && !activity.isChangingConfigurations &&
                registry.currentState == Lifecycle.State.RESUMED
            ) {
                registry.moveTo(Lifecycle.State.STARTED)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities.remove(activity)
            resumedActivities.remove(activity)
            // An activity started before the callbacks were registered is not in the set, so the
            // set being empty is what counts, not a balance of starts and stops.
            if (startedActivities.isEmpty() && !activity.isChangingConfigurations &&
                registry.currentState.isAtLeast(Lifecycle.State.STARTED)
            ) {
                registry.moveTo(Lifecycle.State.CREATED)
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    /**
     * Registers the activity callbacks on the current application. A new application (a new
     * process, or a new test) starts the lifecycle afresh: earlier observers are dropped. The
     * initial state comes from the process importance, since activities may already be running.
     */
    @Synchronized
    private fun attach() {
        val current = ActivityThread.currentApplication() ?: return
        if (current === application) return
        application?.unregisterActivityLifecycleCallbacks(callbacks)
        startedActivities.clear()
        resumedActivities.clear()
        registry.reset()
        application = current
        current.registerActivityLifecycleCallbacks(callbacks)
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        registry.moveTo(
            when {
                info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ->
                    Lifecycle.State.RESUMED
                info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE ->
                    Lifecycle.State.STARTED
                else -> Lifecycle.State.CREATED
            }
        )
    }

    companion object {
        private val instance = ProcessLifecycleOwner()

        @JvmStatic
        fun get(): LifecycleOwner {
            instance.attach()
            return instance
        }
    }
}

/**
 * A lifecycle that replays the events up to the current state to each new observer, and sends
 * each state change to all observers, one event per step.
 */
private class ProcessLifecycle(private val owner: LifecycleOwner) : Lifecycle() {

    private class ObserverEntry(val observer: LifecycleEventObserver, var state: State)

    private val observers = LinkedHashMap<LifecycleObserver, ObserverEntry>()

    private var state: State = State.INITIALIZED

    override val currentState: State
        get() = state

    override fun addObserver(observer: LifecycleObserver) {
        if (observers.containsKey(observer)) return
        val entry = ObserverEntry(Lifecycling.lifecycleEventObserver(observer), State.INITIALIZED)
        observers[observer] = entry
        while (entry.state < state && observers[observer] === entry) {
            val event = Event.upFrom(entry.state) ?: break
            entry.state = event.targetState
            entry.observer.onStateChanged(owner, event)
        }
    }

    override fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    fun moveTo(target: State) {
        while (state != target) {
            val event = (if (target > state) Event.upFrom(state) else Event.downFrom(state)) ?: return
            state = event.targetState
            // A snapshot, so an observer may add or remove observers from its callback.
            for ((key, entry) in observers.entries.toList()) {
                if (observers[key] !== entry || entry.state == state) continue
                entry.state = state
                entry.observer.onStateChanged(owner, event)
            }
        }
    }

    /** Back to INITIALIZED with no observers and no events sent. */
    fun reset() {
        observers.clear()
        state = State.INITIALIZED
    }
}
