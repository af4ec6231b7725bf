/*
 * Unchecked exception for SDK errors, with or without a cause.
 */
package io.heap.core.common.bail

class HeapException : RuntimeException {
  constructor(message: String) : super(message)

  constructor(message: String, cause: Throwable) : super(message, cause)

}
