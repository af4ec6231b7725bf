/*
 * Pairs the current State with its Outcomes; EMPTY copies State.EMPTY.
 */
package io.heap.core.state.model

data class UpdateResults(val current: State, val outcomes: Outcomes) {
  companion object {
    val EMPTY = UpdateResults(State.EMPTY.copy(), Outcomes())
  }
}
