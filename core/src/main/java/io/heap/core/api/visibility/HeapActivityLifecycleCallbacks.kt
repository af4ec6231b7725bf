/*
 * Turns Android activity lifecycle callbacks into app foreground and background states and
 * current-activity updates. A count of started activities drives it: a start seen at count 0
 * publishes foreground through AppVisibilityManager, and a stop that brings the count to 0
 * publishes background. A stop made while the activity is changing configurations sets a flag that
 * makes the next start skip both the visibility publish and the CurrentActivityTracker update.
 * Each public callback delegates to a private handler inside a catch that rethrows ThreadDeath and
 * hands any other Throwable to Bailer.bail, and once Bailer reports it has bailed, the handlers
 * return at once.
 */
package io.heap.core.api.visibility

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.common.bail.Bailer

class HeapActivityLifecycleCallbacks constructor() : Application.ActivityLifecycleCallbacks {

  var counter = 0
  var currentActivityName: String? = null
  var configChangeInProgress = false
  var activityTransitionInProgress = false

  /**
   * Foreground and background changes are only published when the started-activity counter
   * moves to or from 0, so transitions between activities and configuration changes are not
   * reported as app visibility changes.
   */
  private fun handleOnActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    if (Bailer.hasBailed()) return
    currentActivityName = activity.localClassName
  }

  private fun handleOnActivityStarted(activity: Activity) {
    if (Bailer.hasBailed()) return
    currentActivityName = activity.localClassName
    // The flag is read and then reset, so only the first start after a configuration-change stop
    // is skipped. For example, rotating A stops it and takes the count from 1 to 0 with the flag
    // set; the recreated A then starts at count 0 but publishes nothing and leaves the count at 1.
    val ignoreVisibilityChange = configChangeInProgress
    configChangeInProgress = false
    if (!ignoreVisibilityChange) {
      if (counter == 0) {
        AppVisibilityManager.publishAppVisibilityState(AppVisibilityManager.AppVisibilityState.VISIBILITY_STATE_APP_FOREGROUND)
      } else { /* cross activity transition */
        // A count above 0 means another activity is still started, as when A at count 1 launches
        // B; the flag is cleared by the stop that follows.
        activityTransitionInProgress = true
      }
      CurrentActivityTracker.updateActivity(
        ActivityInfo(
          activityClassName = activity.javaClass.canonicalName ?: "",
          activityHashCode = activity.hashCode()
        )
      )
    }
    // The count goes up on every start, including skipped ones, to match the decrement made in
    // every stop.
    counter++
  }

  private fun handleOnActivityResumed(activity: Activity) {
  }

  private fun handleOnActivityPaused(activity: Activity) {
  }

  /**
   * A stop may mean the app moves to the background but may also be part of an Activity
   * transition. The counter of started activities tells whether an onStop is more than an
   * Activity transition.
   */
  private fun handleOnActivityStopped(activity: Activity) {
    if (Bailer.hasBailed()) return
    if (activity.isChangingConfigurations) {
      configChangeInProgress = true
    }
    counter--
    if (counter == 0) {
      // During a configuration change a count of 0 lasts only a moment, so no background state is
      // published and the activity name is kept.
      if (!configChangeInProgress) {
        AppVisibilityManager.publishAppVisibilityState(AppVisibilityManager.AppVisibilityState.VISIBILITY_STATE_APP_BACKGROUND)
        /* the current activity will no longer exist, it is stopped */
        currentActivityName = null
      }
    } else if (activityTransitionInProgress) {
      activityTransitionInProgress = false
    }
  }

  private fun handleOnActivitySaveInstanceState(activity: Activity, outState: Bundle) {
  }

  private fun handleOnActivityDestroyed(activity: Activity) {
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    try {
      handleOnActivityCreated(activity, savedInstanceState)
    } catch (t: ThreadDeath) {
      throw t
    } catch (t: Throwable) {
      Bailer.bail(t)
    }
  }

  override fun onActivityStarted(activity: Activity) {
    try {
      handleOnActivityStarted(activity)
    } catch (t: ThreadDeath) {
      throw t
    } catch (t: Throwable) {
      Bailer.bail(t)
    }
  }

  override fun onActivityResumed(activity: Activity) {
    try {
      handleOnActivityResumed(activity)
    } catch (t: ThreadDeath) {
      throw t
    } catch (t: Throwable) {
      Bailer.bail(t)
    }
  }

  override fun onActivityPaused(activity: Activity) {
    try {
      handleOnActivityPaused(activity)
    } catch (t: ThreadDeath) {
      throw t
    } catch (t: Throwable) {
      Bailer.bail(t)
    }
  }

  override fun onActivityStopped(activity: Activity) {
    try {
      handleOnActivityStopped(activity)
    } catch (t: ThreadDeath) {
      throw t
    } catch (t: Throwable) {
      Bailer.bail(t)
    }
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    try {
      handleOnActivitySaveInstanceState(activity, outState)
    } catch (t: ThreadDeath) {
      throw t
    } catch (t: Throwable) {
      Bailer.bail(t)
    }
  }

  override fun onActivityDestroyed(activity: Activity) {
    try {
      handleOnActivityDestroyed(activity)
    } catch (t: ThreadDeath) {
      throw t
    } catch (t: Throwable) {
      Bailer.bail(t)
    }
  }
}
