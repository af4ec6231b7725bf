package io.heap.core.support

/**
 * Exception signalling an unknown method.
 */
public class UnknownMethodException() : Exception()
