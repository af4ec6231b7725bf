package io.heap.core.api.visibility

import android.app.Activity
import android.app.Application
import android.os.Bundle

import io.heap.core.api.contract.ActivityInfo
import io.heap.core.common.bail.Bailer

/**
 * A [Application.ActivityLifecycleCallbacks] implementation that ensures [AppVisibilityManager] always has an accurate representation of the foreground or background state of the app.
 *
 * The implementation must take into account two special circumstances: configuration changes and transitions
 * between activities, neither of which should be reported as a foreground/background transition.
 */
class HeapActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    // Number of activities that are currently started.
    var counter : Int = 0

    /**
     * Set on create and on start. It is cleared only when the last started activity stops without
     * a configuration change.
     */
    var currentActivityName: String? = null

    // A rotation may be in progress between the onActivityStopped and onActivityStarted calls.
    // If a rotation is happening, no need to notify the AppVisibilityManager of any foreground/background transition.
    var configChangeInProgress : Boolean = false

    // A transition to a new activity may be in progress between the onActivityStopped and onActivityStarted calls.
    // If a transition is happening, no need to notify the AppVisibilityManager of any foreground/background transition.
    var activityTransitionInProgress : Boolean = false

    /**
     * {@inheritDoc}
     *
     * Preferring to use [handleOnActivityCreated] separates the conversion of Throwables to [bail].
     *
     * @param activity The created activity.
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this
     * Bundle contains the data it most recently supplied in [onSaveInstanceState]. Note: Otherwise it is null.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        try {
            handleOnActivityCreated(activity, savedInstanceState)
        } catch (td: ThreadDeath) {
            // ThreadDeath is rethrown so that stopping a thread is not swallowed by the catch-all
            // below. Every lifecycle callback in this class uses the same pattern.
            throw td
        } catch (t: Throwable) {
            // Any other failure goes to Bailer instead of propagating into the app's lifecycle
            // dispatch. After a bail, every handler below returns early, so the counter and flags
            // freeze.
            Bailer.bail(t)
        }
    }

    /**
     * {@inheritDoc}
     *
     * Preferring to use [handleOnActivityStarted] separates the conversion of Throwables to [bail].
     *
     * @param activity The started activity.
     */
    override fun onActivityStarted(activity: Activity) {
        try {
            handleOnActivityStarted(activity)
        } catch (td: ThreadDeath) {
            throw td
        } catch (t: Throwable) {
            Bailer.bail(t)
        }
    }

    /**
     * {@inheritDoc}
     *
     * Preferring to use [handleOnActivityResumed] separates the conversion of Throwables to [bail].
     *
     * This method does nothing.
     * @param activity The resumed activity.
     */
    override fun onActivityResumed(activity: Activity) {
        try {
            handleOnActivityResumed(activity)
        } catch (td: ThreadDeath) {
            throw td
        } catch (t: Throwable) {
            Bailer.bail(t)
        }
    }

    /**
     * {@inheritDoc}
     *
     * Preferring to use [handleOnActivityPaused] separates the conversion of Throwables to [bail].
     *
     * This method does nothing.
     * @param activity The paused activity.
     */
    override fun onActivityPaused(activity: Activity) {
        try {
            handleOnActivityPaused(activity)
        } catch (td: ThreadDeath) {
            throw td
        } catch (t: Throwable) {
            Bailer.bail(t)
        }
    }

    /**
     * {@inheritDoc}
     *
     * Preferring to use [handleOnActivityStopped] separates the conversion of Throwables to [bail].
     *
     * @param activity The stopped activity.
     */
    override fun onActivityStopped(activity: Activity) {
        try {
            handleOnActivityStopped(activity)
        } catch (td: ThreadDeath) {
            throw td
        } catch (t: Throwable) {
            Bailer.bail(t)
        }
    }

    /**
     * {@inheritDoc}
     *
     * Preferring to use [handleOnActivitySaveInstanceState] separates the conversion of Throwables to [bail].
     *
     * This method does nothing.
     * @param activity The activity saving its instance state.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        try {
            handleOnActivitySaveInstanceState(activity, outState)
        } catch (td: ThreadDeath) {
            throw td
        } catch (t: Throwable) {
            Bailer.bail(t)
        }
    }

    /**
     * {@inheritDoc}
     *
     * Preferring to use [handleOnActivityDestroyed] separates the conversion of Throwables to [bail].
     *
     * This method does nothing.
     * @param activity The activity being destroyed.
     */
    override fun onActivityDestroyed(activity: Activity) {
        try {
            handleOnActivityDestroyed(activity)
        } catch (td: ThreadDeath) {
            throw td
        } catch (t: Throwable) {
            Bailer.bail(t)
        }
    }

    /**
     * Helper function for [onActivityCreated].
     *
     * This method is preferred because it separates just throwables from the normal application flow from cases where
     * throwables must be handled by [bail].
     */
    private fun handleOnActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (Bailer.hasBailed()) {
            // We don't want to track anything further once we've bailed
            return
        }

        // Records the name as soon as the activity exists, before it is started.
        currentActivityName = activity.localClassName
    }

    /**
     * Helper function for [onActivityStarted].
     *
     * This method is the bread and butter of [HeapActivityLifecycleCallbacks].
     *
     * This method is preferred because it separates just throwables from the normal application flow from cases where
     * throwables must be handled by [bail].
     */
    private fun handleOnActivityStarted(activity: Activity) {
        if (Bailer.hasBailed()) {
            // We don't want to track anything further once we've bailed
            return
        }

        currentActivityName = activity.localClassName

        // A new activity was started, so the counter should be incremented
        // Note - the value of counter BEFORE incrementing determines the app foreground/background transition

        // Check if a configuration change may have occurred..
        // If so, disregard this start because no foreground/background transition has happened
        val mightBeRotation = configChangeInProgress
        // The rotation flag is consumed by the first start after the stop. If it were left set, a
        // later real background-to-foreground start would be missed and no foreground state would
        // be published.
        configChangeInProgress = false  // Must set this back

        // During a rotation the counter can already be 0. For example, a single activity stops (1
        // to 0, flag set) and restarts (0 to 1). Publishing foreground here would report a
        // transition that never happened. The tracked activity is also left unchanged.
        if (!mightBeRotation) {
            // Handle foreground/background transitions.
            if (counter == 0) {
                // The application has transitioned from the background to the foreground
                // Let the AppVisibilityManager know
                AppVisibilityManager.publishAppVisibilityState(
                    AppVisibilityManager.AppVisibilityState.VISIBILITY_STATE_APP_FOREGROUND)
            } else {
                // The activity is doing a transition from an old to a new activity
                activityTransitionInProgress = true
            }

            // Update the current activity
            CurrentActivityTracker.updateActivity(ActivityInfo(activity.javaClass.canonicalName, activity.hashCode()))
        }

        // The increment must balance the decrement in onActivityStopped even for a rotation.
        // Otherwise the counter drifts, and later transitions are reported at the wrong count.
        counter += 1  // This must always occur, rotation or not
    }

    /**
     * Helper function for [onActivityResumed].
     *
     * This method does nothing. It is included to complete the implementation of [Application.ActivityLifecycleCallbacks].
     *
     * This method is preferred because it separates just throwables from the normal application flow from cases where
     * throwables must be handled by [bail].
     */
    private fun handleOnActivityResumed(activity: Activity) {
        //
        // Intentionally do nothing...
        //
    }

    /**
     * Helper function for [onActivityPaused].
     *
     * This method does nothing. It is included to complete the implementation of [Application.ActivityLifecycleCallbacks].
     *
     * This method is preferred because it separates just throwables from the normal application flow from cases where
     * throwables must be handled by [bail].
     */
    private fun handleOnActivityPaused(activity: Activity) {
        //
        // Intentionally do nothing...
        //
    }

    /**
     * Helper function for [onActivityStopped].
     *
     * This method is preferred because it separates just throwables from the normal application flow from cases where
     * throwables must be handled by [bail].
     */
    private fun handleOnActivityStopped(activity: Activity) {
        if (Bailer.hasBailed()) {
            // We don't want to track anything further once we've bailed
            return
        }

        // Check whether this stop is part of a configuration change.
        if (activity.isChangingConfigurations) {
            // Set before the decrement so the check below sees it. It stays set until the next
            // start consumes it.
            configChangeInProgress = true
        }

        // Regardless, the counter must decrement when an activity stops.
        // Note - the value of counter AFTER decrementing determines the app foreground/background transition
        counter -= 1

        // The value is tested after the decrement. A change from 1 to 0 means the last started
        // activity has stopped.
        if (counter == 0) {
            // Check if a configuration change may have occurred.
            // If so, disregard this stop because no foreground/background transition has happened
            val mightBeRotation = configChangeInProgress
            // On rotation the name is also kept, because the same activity is expected to start
            // again.
            if (!mightBeRotation) {
                // No rotation occurred and the application has transitioned from the foreground to the background
                // Let the AppVisibilityManager know
                AppVisibilityManager.publishAppVisibilityState(AppVisibilityManager.AppVisibilityState.VISIBILITY_STATE_APP_BACKGROUND)

                // There's no active activity while the app is in the background
                currentActivityName = null
            }
        } else {
            // Another activity is still started, so any activity transition has completed.
            if (activityTransitionInProgress) {
                // Example: A is started (counter 1). B starts (1 to 2, flag set). Then A stops (2
                // to 1, flag cleared).
                activityTransitionInProgress = false
            }
        }
    }

    /**
     * Helper function for [onActivitySaveInstanceState].
     *
     * This method does nothing. It is included to complete the implementation of [Application.ActivityLifecycleCallbacks].
     *
     * This method is preferred because it separates just throwables from the normal application flow from cases where
     * throwables must be handled by [bail].
     */
    private fun handleOnActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        //
        // Intentionally do nothing...
        //
    }

    /**
     * Helper function for [onActivityDestroyed].
     *
     * This method does nothing. It is included to complete the implementation of [Application.ActivityLifecycleCallbacks].
     *
     * This method is preferred because it separates just throwables from the normal application flow from cases where
     * throwables must be handled by [bail].
     */
    private fun handleOnActivityDestroyed(activity: Activity) {
        //
        // Intentionally do nothing...
        //
    }
}
