/*
 * Keeps pageviews by key behind a FairLock, each stamped with the time it was last added or read.
 * When an add pushes the count past maxSize, the numberToPruneWhenPruning entries with the oldest
 * stamps are evicted and their keys are returned.
 */
package io.heap.core.support

import io.heap.core.api.plugin.model.Pageview
import java.util.Date

internal class BridgedPageviewStore(
  val maxSize: Int = 100,
  val numberToPruneWhenPruning: Int = 20
) {

  private val pageviews:
    MutableMap<String, Pair<Pageview, Date>> = LinkedHashMap()
  private val fairLock = FairLock()

  fun add(pageview: Pageview, pageviewKey: String): List<String> {
    return fairLock {
      pageviews.put(pageviewKey, Pair(pageview, Date()))
      // With the defaults, adding the 101st entry prunes the 20 oldest and leaves 81. Re-adding an
      // existing key only refreshes its stamp.
      if (pageviews.size > maxSize) {
        // Prune the least recently touched pageviews.
        val deadKeys = pageviews
          .entries
          .map { Pair(it.key, it.value.second) }
          .sortedBy { it.second }
          .take(numberToPruneWhenPruning)
          .map { it.first }

        deadKeys.forEach { pageviews.remove(it) }

        return@fairLock deadKeys
      }

      return@fairLock listOf()
    }
  }

  fun remove(deadKeys: List<String>): List<String> {
    fairLock {
      deadKeys.forEach { pageviews.remove(it) }
    }

    // Returns the input list as given, including keys that were absent.
    return deadKeys
  }

  fun get(pageviewKey: String): Pageview? {
    return fairLock {
      val value = pageviews[pageviewKey]?.let {
        (pageview, _) -> pageview
      }

      if (value != null) {
        // Reading refreshes the stamp, so pageviews read recently outlast older ones when pruning
        // runs.
        pageviews[pageviewKey] = Pair(value, Date())
      }

      return@fairLock value
    }
  }

  fun getKeys(): Set<String> {
    return fairLock {
      return@fairLock pageviews.keys.toSet()
    }
  }

  /**
   * Linear scan by equality that returns the first match in insertion order, or null.
   */
  fun keyOf(pageview: Pageview): String? = fairLock {
    return@fairLock pageviews
          .map { (key, value) ->  Pair(value.first, key) }
          .firstOrNull { (storedPageview, _) -> storedPageview == pageview }
          ?.second
  }
}
